package kmt.webrtc.unicalli;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import stubs.StubServers;

/** Runs the app as its user does, against the stub servers started for each test. */
public abstract class AppRun {
    StubServers stubs;
    ServiceController<OpenService> service;

    @Before
    public void startStubs() throws Exception {
        stubs = new StubServers(0, 0, 0, 0);
        stubs.pointAppAt(RuntimeEnvironment.getApplication());
        ConnectActivity.twoRinging = ConnectActivity.threeRinging = ConnectActivity.VoIPRinging = false;
        ConnectActivity.callee = ContactActivity.callee = ContactActivity.callee2 = null;
        ConnectActivity.mMessageList.clear();
        ConnectActivity.contactState = null;
        BillingClient.clearPurchasesForTest();
    }

    @After
    public void stopStubs() throws Exception {
        if (service != null) service.destroy();
        stubs.end();
    }

    /** Another user's connection to the presence server: sends the lines, and reads the next one. */
    BufferedReader presenceUser(String... lines) throws Exception {
        String[] address = stubs.presence.address().split(":");
        Socket socket = new Socket(address[0], Integer.parseInt(address[1]));
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        for (String line : lines) out.println(line);
        return new BufferedReader(new InputStreamReader(socket.getInputStream()));
    }

    /** Idles the main looper until the condition holds, for ten seconds at most. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Gives the server time to take the app's last message before another user asks it. */
    static void settle() throws InterruptedException {
        Thread.sleep(300);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Logs in on the first screen and opens the main screen, once it has joined the admin server. */
    ConnectActivity login(String id, String name) throws Exception {
        int sockets = stubs.admin.getConnections().size();
        FirstViewActivity first = Robolectric.buildActivity(FirstViewActivity.class).setup().get();
        type(first, R.id.name_input, name);
        type(first, R.id.phonenum_input, id);
        click(first, R.id.ButtonLogin);
        if (service == null) service = Robolectric.buildService(OpenService.class, shadowOf(first).getNextStartedService()).create();
        ConnectActivity main = open(ConnectActivity.class, shadowOf(first).getNextStartedActivity());
        until(() -> stubs.admin.getConnections().size() > sockets);
        return main;
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper's tasks one at a time until the activity starts another screen, and opens it. */
    static <T extends Activity> T started(Activity from, Class<T> screen) throws InterruptedException {
        for (int i = 0; i < 500 && shadowOf(from).peekNextStartedActivity() == null; i++) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
            else Thread.sleep(20);
        }
        return next(from, screen);
    }

    /** Opens the screen that the activity started last. */
    static <T extends Activity> T next(Activity from, Class<T> screen) throws InterruptedException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(screen.getName()));
        return open(screen, intent);
    }
}
