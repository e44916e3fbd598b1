/*
 * Tests MoreActivity and MessagingService on their own, without AppRun: the purchase button, the
 * kept phone number and its call permission, and push notifications. The test that records a
 * purchase and sets ConnectActivity.purchased puts both back at its end.
 */
package kmt.webrtc.unicalli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {
    @Test
    public void purchaseWhileUnpaidBuysNothingAndAPaidStoreSaysAlreadyPurchased() {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        more.findViewById(R.id.ButtonPurchase).performClick();
        // With nothing purchased, the click shows no toast and the isPurchased preference stays
        // FALSE.
        assertNull(ShadowToast.getLatestToast());
        assertEquals("FALSE", more.getSharedPreferences("isPurchased", 0).getString("isPurchased", "FALSE"));
        assertFalse(ConnectActivity.purchased);

        // After recordPurchaseForTest records the product, the next click finds it already owned:
        // the toast says so, the preference becomes TRUE and purchased is set.
        BillingClient.recordPurchaseForTest("unicall_purchase_item");
        more.findViewById(R.id.ButtonPurchase).performClick();
        assertEquals(more.getString(R.string.PurchasedAlreadyActivity_title), ShadowToast.getTextOfLatestToast());
        assertEquals("TRUE", more.getSharedPreferences("isPurchased", 0).getString("isPurchased", "FALSE"));
        assertTrue(ConnectActivity.purchased);
        // Both are put back so that later tests start unpaid.
        BillingClient.clearPurchasesForTest();
        ConnectActivity.purchased = false;
    }

    @Test
    public void phoneNumberIsKeptAndCalledWithPermission() {
        ActivityController<MoreActivity> controller = Robolectric.buildActivity(MoreActivity.class).setup();
        MoreActivity more = controller.get();
        ((EditText) more.findViewById(R.id.phone_edittext)).setText("0311112222");
        // The number typed into the field is still there after a pause and resume.
        controller.pause().resume();
        assertEquals("0311112222", ((EditText) more.findViewById(R.id.phone_edittext)).getText().toString());
        // Without CALL_PHONE the button starts nothing; once granted, it starts ACTION_CALL with a
        // tel: URI of the number.
        more.findViewById(R.id.ButtonDoing).performClick();
        assertNull(shadowOf(more).getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        more.findViewById(R.id.ButtonDoing).performClick();
        Intent call = shadowOf(more).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:0311112222", call.getAction() + " " + call.getDataString());
    }

    @Test
    public void pushWithANotificationOpensTheMainScreen() {
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        // A message with a body posts notification 0, whose text is the body and whose content
        // intent opens ConnectActivity.
        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("title", "New message"), "Bob: hello"));
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Bob: hello", shadowOf(notification).getContentText().toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ConnectActivity.class.getName(), opens.getComponent().getClassName());

        // A message with no body posts nothing new, so the manager still holds one notification.
        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("title", "data only"), null));
        assertEquals(1, shadowOf(manager).size());
    }
}
