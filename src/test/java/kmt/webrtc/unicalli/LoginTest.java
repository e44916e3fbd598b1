/*
 * Exercises FirstViewActivity and the step into ConnectActivity. A good login stores the nickname
 * and number and reaches the presence and store stubs. Bad input gets toasts and starts nothing.
 * An option number dials straight from the main screen, and the help menu opens a web page.
 */
package kmt.webrtc.unicalli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppRun {
    @Test
    public void loginReachesThePresenceServerAndOpensTheMainScreen() throws Exception {
        ConnectActivity main = login("1234567890", "Amy");
        // Nickname and number each sit in their own preferences file, named after its key.
        assertEquals("Amy", main.getSharedPreferences("nick_name", 0).getString("nick_name", ""));
        assertEquals("1234567890", main.getSharedPreferences("phone_number", 0).getString("phone_number", ""));
        assertEquals("1234567890", ((android.widget.TextView) main.findViewById(R.id.loginID)).getText().toString());
        // Both the stored nickname and online presence are reached some time after the screen
        // opens, so they are waited for.
        until(() -> "Amy".equals(stubs.store.nicknames.get("1234567890")) && stubs.presence.isOnline("1234567890"));
    }

    @Test
    public void loginFormRefusesBadInput() {
        FirstViewActivity first = Robolectric.buildActivity(FirstViewActivity.class).setup().get();
        // Each case is name, number and expected string resource: empty and eleven-character
        // names, a leading zero, then nine and fifteen digits.
        String[][] cases = {{"", "1234567890", "check_length"}, {"ElevenChars", "1234567890", "check_length"},
                {"Amy", "0123456789", "check_zero"}, {"Amy", "123456789", "check_length"}, {"Amy", "123456789012345", "check_length"}};
        for (String[] c : cases) {
            type(first, R.id.name_input, c[0]);
            type(first, R.id.phonenum_input, c[1]);
            click(first, R.id.ButtonLogin);
            // The resource id is looked up by name so each case can give its expected message as
            // text.
            int message = first.getResources().getIdentifier(c[2], "string", first.getPackageName());
            assertEquals(c[0] + "/" + c[1], first.getString(message), ShadowToast.getTextOfLatestToast());
        }
        // None of the cases started an activity.
        assertNull(shadowOf(first).getNextStartedActivity());
        EditText id = first.findViewById(R.id.phonenum_input);
        // The number field's filter drops "12a" entirely and shows number_filter rather than
        // keeping the digits.
        id.setText("12a");
        assertEquals("", id.getText().toString());
        assertEquals(first.getString(R.string.number_filter), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionNumberIsCalledFromTheMainScreen() throws Exception {
        FirstViewActivity first = Robolectric.buildActivity(FirstViewActivity.class).setup().get();
        type(first, R.id.name_input, "Amy");
        type(first, R.id.phonenum_input, "1234567890");
        click(first, R.id.ButtonLogin);
        // This login starts OpenService, which is built from that intent and kept in the inherited
        // service field.
        service = Robolectric.buildService(OpenService.class, shadowOf(first).getNextStartedService()).create();

        first = Robolectric.buildActivity(FirstViewActivity.class).setup().get();
        // A second FirstViewActivity with an option number stores it and moves to ConnectActivity,
        // which opens a video CallActivity with the logged-in number as its room.
        type(first, R.id.alert_input, "5550001111");
        click(first, R.id.ButtonAlert);
        assertEquals("5550001111", first.getSharedPreferences("option_number", 0).getString("option_number", ""));
        ConnectActivity main = next(first, ConnectActivity.class);
        CallActivity call = next(main, CallActivity.class);
        assertEquals("1234567890", call.getIntent().getStringExtra("kmt.webrtc.unicalli.ROOMID"));
        assertTrue(call.getIntent().getBooleanExtra("kmt.webrtc.unicalli.VIDEO_CALL", false));
        // The presence stub holds, under the option number, a pending ring of "Ring|", the
        // caller's number and "|video|".
        until(() -> "Ring|1234567890|video|".equals(stubs.presence.pendingRings.get("5550001111")));
    }

    @Test
    public void usageHelpOpensTheHelpPage() {
        FirstViewActivity first = Robolectric.buildActivity(FirstViewActivity.class).setup().get();
        // Selecting usage_help starts an ACTION_VIEW intent for the help page's address.
        first.onOptionsItemSelected(new RoboMenuItem(R.id.usage_help));
        Intent help = shadowOf(first).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://www.vendor.example/howto/tip.html", help.getDataString());
    }
}
