/*
 * Checks the ways the main screen's session ends: the Stop, Exit and Back buttons, an error reply
 * from the server, and a socket that the server closes. Each test starts from joined, then watches
 * the stub presence and admin servers for logout and for the closed WebSocket. The last test runs
 * AdminDataFetcher against a throwaway local HTTP server instead, to see how it reports a
 * malformed reply and a non-200 reply.
 */
package kmt.webrtc.unicalli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AppRun {
    static final String AMY = "1234567890";

    ConnectActivity joined() throws Exception {
        ConnectActivity main = login(AMY, "Amy");
        // Waits until Amy is online and exactly one WebSocket is open. This gives the later
        // connection-count checks a known start.
        until(() -> stubs.presence.isOnline(AMY) && stubs.admin.getConnections().size() == 1);
        return main;
    }

    @Test
    public void stopGoesHomeAndExitLogsOutAndLeaves() throws Exception {
        ConnectActivity main = joined();
        click(main, R.id.ButtonStop);
        // Stop only sends the app to the home screen, through an intent with the HOME category;
        // the session stays up.
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        click(main, R.id.ButtonExit);
        // Exit stops OpenService. The next line then waits for both the logout and the closed
        // socket.
        assertEquals(OpenService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        until(() -> !stubs.presence.isOnline(AMY) && stubs.admin.getConnections().isEmpty());
        assertTrue(main.isFinishing());
    }

    @Test
    public void backLeavesWithoutLoggingOut() throws Exception {
        ConnectActivity main = joined();
        main.onBackPressed();
        until(() -> stubs.admin.getConnections().isEmpty());
        // Back closes the socket but leaves Amy online in presence, unlike Exit.
        assertTrue(main.isFinishing() && stubs.presence.isOnline(AMY));
    }

    @Test
    public void errorReplyOpensTheErrorDialogAndOkDisconnects() throws Exception {
        ConnectActivity main = joined();
        // "Nowhere" names no group, so the server refuses with "no such group: Nowhere". The app
        // shows that text after its own prefix.
        main.sendMessageToServer("group-talk", "Nowhere|");
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.channel_error_title), shadowOf(dialog).getTitle().toString());
        assertEquals("WebSocket error message: no such group: Nowhere", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The click's effects are queued on the main looper; idling runs them before finishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        until(() -> stubs.admin.getConnections().isEmpty());
    }

    @Test
    public void closedSocketDisconnects() throws Exception {
        ConnectActivity main = joined();
        // Closing every socket from the server side stands for a dropped connection. The activity
        // must notice this and finish by itself.
        for (WebSocket socket : stubs.admin.getConnections()) socket.close();
        until(main::isFinishing);
    }

    @Test
    public void adminReplyWithoutAKeyOrWith404IsAnError() throws Exception {
        // Port 0 lets the system pick a free port; the chosen port is read back when base is
        // built.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            // This body lacks wss_post_url. /admin/1 returns it with status 200, and any other
            // path returns the same body with status 404.
            byte[] body = "{\"unicall_id\": \"1\", \"client_id\": \"2\", \"wss_url\": \"ws://x\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/admin/1") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        LinkedBlockingQueue<String> errors = new LinkedBlockingQueue<>();
        AdminDataFetcher.AdminDataFetcherEvents events = new AdminDataFetcher.AdminDataFetcherEvents() {
            @Override
            public void onSignalingParametersReady(AppRTCClient2.SignalingParameters params) {
                errors.add("ready");
            }

            @Override
            public void onSignalingParametersError(String description) {
                errors.add(description);
            }
        };
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        new AdminDataFetcher(base + "/admin/1", null, events).makeRequest();
        // The 200 reply still fails, and the error names the missing key. If no event comes within
        // 5 s, poll gives null and the contains call fails the test.
        assertTrue(errors.poll(5, TimeUnit.SECONDS).contains("wss_post_url"));
        new AdminDataFetcher(base + "/admin/2", null, events).makeRequest();
        // The 404 reply must be reported as a non-200 error, not as ready.
        assertTrue(errors.poll(5, TimeUnit.SECONDS).contains("Non-200"));
        http.stop(0);
    }
}
