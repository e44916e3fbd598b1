package kmt.webrtc.unicalli;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void shortNicknameIsRefused() {
        FirstViewActivity activity = Robolectric.buildActivity(FirstViewActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.name_input)).setText("");
        ((EditText) activity.findViewById(R.id.phonenum_input)).setText("1234567890");
        ((Button) activity.findViewById(R.id.ButtonLogin)).performClick();
        assertEquals(activity.getString(R.string.check_length), ShadowToast.getTextOfLatestToast());
    }
}
