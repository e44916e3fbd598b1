/*
 * Robolectric tests that drive the app's screens against the stub servers AppRun starts for each
 * test. Amy is the logged-in user. Other users are plain socket connections to the stub presence
 * server, so a ring the app sends can be read as the line they receive, and a "Call" they send
 * comes back to the app as a ring. Static ring flags and callees are reset before each test, and
 * screens are opened by hand from the intents the app starts.
 */
package kmt.webrtc.unicalli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CallTest extends AppRun {
    /**
     * Login IDs: Amy's is used to log in the app, and the others belong to presence users or
     * favorites.
     */
    static final String AMY = "1234567890", BOB = "5550001111", CAT = "5550002222", DAN = "5550003333";

    @Before
    public void ringtone() {
        // The shadow media player needs media info registered for a data source before the app can
        // prepare a player on the default ringtone.
        Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(org.robolectric.RuntimeEnvironment.getApplication(), ringtone),
                new ShadowMediaPlayer.MediaInfo());
    }

    /** Amy logs in with Bob and Cat among her favorites, and opens the favorites in the given state. */
    ContactActivity favorites(int button) throws Exception {
        Peer amy = new Peer(stubs.admin.getPort(), AMY);
        // Each registration adds one favorite for Amy on the admin server; both answers are read
        // before login, so her list holds Bob and Cat.
        amy.command("register", AMY + "|" + BOB + "|");
        amy.command("register", AMY + "|" + CAT + "|");
        amy.next("register");
        amy.next("register");
        ConnectActivity main = login(AMY, "Amy");
        // Waits until the presence server has Amy online, so rings she places go out on a
        // logged-in connection.
        until(() -> stubs.presence.isOnline(AMY));
        return revisit(main, button);
    }

    /** Opens the favorites again from the main screen, in the given state. */
    static ContactActivity revisit(ConnectActivity main, int button) throws Exception {
        click(main, button);
        ContactActivity contacts = next(main, ContactActivity.class);
        // The favorites load from the server after the screen opens, so the test waits for both
        // rows.
        until(() -> ContactActivity.mMessageList.size() == 2);
        return contacts;
    }

    /** Amy calls Bob, checked in the favorites opened in the given state, and hangs up. */
    ConnectActivity calledBob(int button) throws Exception {
        ContactActivity contacts = favorites(button);
        check(contacts, 0);
        click(placed(contacts, CallActivity.class), R.id.ButtonHangup);
        // The static main screen is the one that starts call screens, so later steps look for
        // screens it started.
        return ConnectActivity.connectActivity;
    }

    static void check(ContactActivity contacts, int row) {
        ListView list = contacts.findViewById(R.id.lv_message);
        // Robolectric does no layout, so the list has to create its rows before getChildAt can
        // return one.
        shadowOf(list).populateItems();
        list.getChildAt(row).findViewById(R.id.checkbox).performClick();
    }

    CallActivity placed(ContactActivity contacts, Class<? extends CallActivity> screen) throws Exception {
        click(contacts, R.id.ButtonDoing);
        // Runs the main looper so the main screen can start the call; the call is looked up on the
        // main screen, not on the favorites.
        shadowOf(Looper.getMainLooper()).idle();
        return next(ConnectActivity.connectActivity, screen);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void videoCallRingsTheCallee() throws Exception {
        // Bob logs in to presence before Amy calls; readLine below blocks until the ring reaches
        // him.
        BufferedReader bob = presenceUser("IDin|" + BOB + "|Bob|");
        ContactActivity contacts = favorites(R.id.ButtonVideo);
        check(contacts, 0);
        CallActivity call = placed(contacts, CallActivity.class);
        assertEquals("Ring|" + AMY + "|video|", bob.readLine());
        assertEquals(AMY, call.getIntent().getStringExtra("kmt.webrtc.unicalli.ROOMID"));
        assertEquals(call.getString(R.string.call_video), text(call, R.id.call_mode));
        assertEquals(call.getString(R.string.call_party, BOB), text(call, R.id.call_party));
        // Capture settings taken from the intent: 1280 x 720 at 30 fps with VP8 and OPUS, and both
        // bitrates 0.
        assertEquals("1280 x 720, 30 fps, VP8 / OPUS, 0 / 0 kbps", text(call, R.id.call_settings));
        click(call, R.id.ButtonHangup);
        // hangUp sets RESULT_OK and then finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(call).getResultCode());
        assertTrue(call.isFinishing());
    }

    @Test
    public void voiceCallTurnsVideoOffAndRingsAsVoice() throws Exception {
        BufferedReader bob = presenceUser("IDin|" + BOB + "|Bob|");
        ContactActivity contacts = favorites(R.id.ButtonTalk);
        check(contacts, 0);
        CallActivity call = placed(contacts, CallActivity.class);
        assertEquals("Ring|" + AMY + "|voice|", bob.readLine());
        // A voice room is Amy's ID with '&' in front, and that '&' is what makes the ring say
        // voice.
        assertEquals("&" + AMY, call.getIntent().getStringExtra("kmt.webrtc.unicalli.ROOMID"));
        assertFalse(call.getIntent().getBooleanExtra("kmt.webrtc.unicalli.VIDEO_CALL", true));
    }

    @Test
    public void threeWayCallAfterTheAdRingsBothCallees() throws Exception {
        BufferedReader bob = presenceUser("IDin|" + BOB + "|Bob|");
        BufferedReader cat = presenceUser("IDin|" + CAT + "|Cat|");
        ContactActivity contacts = favorites(R.id.Button3Way);
        check(contacts, 0);
        click(contacts, R.id.ButtonDoing);
        // With only one favorite checked, a three-way Doing press shows check_items and places no
        // call.
        assertEquals(contacts.getString(R.string.check_items), ShadowToast.getTextOfLatestToast());
        check(contacts, 1);
        placed(contacts, CallActivity3.class);
        assertEquals("Ring|" + AMY + "|3way|", bob.readLine());
        assertEquals("Ring|" + AMY + "|3way|", cat.readLine());
        // Without a purchase, a direct three-way call shows ad_failed.
        ConnectActivity.connectActivity.threeWayCall();
        assertEquals(contacts.getString(R.string.ad_failed), ShadowToast.getTextOfLatestToast());

        // Recorded in the billing stub; the purchase press on MoreActivity then lets threeWayCall
        // open CallActivity3 directly.
        BillingClient.recordPurchaseForTest("unicall_purchase_item");
        open(MoreActivity.class, null).findViewById(R.id.ButtonPurchase).performClick();
        ConnectActivity main = ConnectActivity.connectActivity;
        main.threeWayCall();
        next(main, CallActivity3.class);
    }

    @Test
    public void aLaterDoingPressNeedsEntriesCheckedOnItsOwnVisit() throws Exception {
        ConnectActivity main = calledBob(R.id.ButtonVideo);
        // After an earlier call, each visit to the favorites starts with nothing checked.
        ContactActivity contacts = revisit(main, R.id.Button3Way);
        check(contacts, 0);
        check(contacts, 1);
        placed(contacts, CallActivity3.class);

        contacts = revisit(main, R.id.ButtonVideo);
        click(contacts, R.id.ButtonDoing);
        assertEquals(contacts.getString(R.string.check_item), ShadowToast.getTextOfLatestToast());
        // Leaves the favorites, so the next revisit builds a fresh screen.
        contacts.onBackPressed();
        contacts = revisit(main, R.id.Button3Way);
        check(contacts, 0);
        click(contacts, R.id.ButtonDoing);
        assertEquals(contacts.getString(R.string.check_items), ShadowToast.getTextOfLatestToast());
        assertFalse(contacts.isFinishing());
        // Runs pending tasks first, so a call started late would still show up in the check below.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void answeringARingJoinsTheCallersRoom() throws Exception {
        ConnectActivity main = login(AMY, "Amy");
        click(main, R.id.ButtonAnswer);
        // With no ring pending, Answer only shows show_no_ring.
        assertEquals(main.getString(R.string.show_no_ring), ShadowToast.getTextOfLatestToast());

        // Bob's Call to Amy reaches the app as a video ring, which sets twoRinging and callee and
        // shows a toast.
        presenceUser("IDin|" + BOB + "|Bob|", "Call|" + AMY + "|video|");
        until(() -> ConnectActivity.twoRinging);
        assertEquals(BOB, ConnectActivity.callee);
        assertEquals(main.getString(R.string.show_ring, BOB), ShadowToast.getTextOfLatestToast());
        click(main, R.id.ButtonAnswer);
        CallReceiveActivity ring = next(main, CallReceiveActivity.class);
        assertEquals(BOB, text(ring, R.id.callerID));
        click(ring, R.id.ButtonCall);
        // Answering clears Amy's pending ring on the stub server; the room is the caller's ID, so
        // Amy joins Bob's call.
        until(() -> !stubs.presence.pendingRings.containsKey(AMY));
        CallActivity call = next(main, CallActivity.class);
        assertEquals(BOB, call.getIntent().getStringExtra("kmt.webrtc.unicalli.ROOMID"));
        assertEquals(call.getString(R.string.call_party, BOB), text(call, R.id.call_party));
        assertTrue(ring.isFinishing());
    }

    @Test
    public void answeringAVoiceRingOpensTheCallersChatAndARefusalClearsTheRing() throws Exception {
        // Starts after an earlier call, so the voice ring from Dan arrives with a used callee in
        // place.
        ConnectActivity main = calledBob(R.id.ButtonTalk);
        presenceUser("IDin|" + DAN + "|Dan|", "Call|" + AMY + "|voice|");
        until(() -> ConnectActivity.VoIPRinging);
        click(main, R.id.ButtonAnswer);
        CallReceiveActivity ring = next(main, CallReceiveActivity.class);
        click(ring, R.id.ButtonCall);
        CallActivity call = next(main, CallActivity.class);
        assertFalse(call.getIntent().getBooleanExtra("kmt.webrtc.unicalli.VIDEO_CALL", true));
        // Steps the main looper task by task until the main screen opens the chat, which then
        // shows Dan as the other party.
        started(main, MessageTalkActivity.class);
        until(() -> MessageTalkActivity.messengerID.getText().toString().equals(DAN));

        presenceUser("IDin|" + CAT + "|Cat|", "Call|" + AMY + "|3way|");
        until(() -> ConnectActivity.threeRinging && stubs.presence.pendingRings.containsKey(AMY));
        click(main, R.id.ButtonAnswer);
        ring = next(main, CallReceiveActivity.class);
        // Refusing clears the pending ring and opens nothing, and the next Answer finds no ring.
        click(ring, R.id.ButtonRefuse);
        until(() -> !stubs.presence.pendingRings.containsKey(AMY));
        assertNull(shadowOf(main).getNextStartedActivity());
        click(main, R.id.ButtonAnswer);
        assertEquals(main.getString(R.string.show_no_ring), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void ringKindsSetTheirFlagsAndOnlyTheCallerRings() throws Exception {
        // ring shows a toast through cContext, and no service has been created yet.
        OpenService.cContext = org.robolectric.RuntimeEnvironment.getApplication();
        OpenService.ring(BOB, "voice");
        assertTrue(ConnectActivity.VoIPRinging && !ConnectActivity.twoRinging && !ConnectActivity.threeRinging);
        OpenService.ring(CAT, "3way");
        // A 3way ring sets threeRinging and replaces callee with Cat.
        assertTrue(ConnectActivity.threeRinging && !ConnectActivity.twoRinging);
        assertEquals(CAT, ConnectActivity.callee);

        BufferedReader bob = presenceUser("IDin|" + BOB + "|Bob|");
        ConnectActivity main = login(AMY, "Amy");
        // Bob's ID as the room makes Amy the callee, so neither of these two opens sends a ring.
        main.connectToRoom(BOB, false, false, false, 0);
        next(main, CallActivity.class);
        main.connectToRoom3(BOB, false, false, false, 0);
        next(main, CallActivity3.class);
        ConnectActivity.callee = BOB;
        // twoWayCall uses Amy's own room, so Bob's first line is this video ring and nothing
        // earlier.
        main.twoWayCall();
        next(main, CallActivity.class);
        assertEquals("Ring|" + AMY + "|video|", bob.readLine());
    }

    @Test
    public void commandLineRunReturnsTheCallResult() throws Exception {
        login(AMY, "Amy");
        // A command-line run: room values come from the intent, and the call hangs up by itself
        // after 500 ms at 640 x 480.
        Intent view = new Intent(Intent.ACTION_VIEW).setClass(org.robolectric.RuntimeEnvironment.getApplication(), ConnectActivity.class)
                .putExtra("kmt.webrtc.unicalli.USE_VALUES_FROM_INTENT", true).putExtra("kmt.webrtc.unicalli.RUNTIME", 500)
                .putExtra("kmt.webrtc.unicalli.VIDEO_WIDTH", 640).putExtra("kmt.webrtc.unicalli.VIDEO_HEIGHT", 480);
        ConnectActivity main = open(ConnectActivity.class, view);
        Intent started = shadowOf(main).getNextStartedActivity();
        // With no room preference stored, the started call gets an empty room ID and is not
        // opened.
        assertEquals("", started.getStringExtra("kmt.webrtc.unicalli.ROOMID"));
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);

        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putString("room_preference", "4242").commit();
        main = open(ConnectActivity.class, view);
        started = shadowOf(main).getNextStartedActivity();
        CallActivity call = open(CallActivity.class, started);
        assertEquals("4242", started.getStringExtra("kmt.webrtc.unicalli.ROOMID"));
        assertTrue(text(call, R.id.call_settings).startsWith("640 x 480"));
        // 600 ms is past the 500 ms runtime, so the posted hangUp has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(call.isFinishing());
        // Passing the call's result back makes the main screen set RESULT_OK and finish.
        shadowOf(main).receiveResult(started, shadowOf(call).getResultCode(), null);
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        assertTrue(main.isFinishing());
    }
}
