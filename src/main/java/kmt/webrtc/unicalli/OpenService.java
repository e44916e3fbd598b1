/*
 * Runs a foreground service whose background thread keeps one TCP connection to the presence
 * server named by the "host:port" preference. Any part of the app can queue a line through the
 * static sendMessage, even before the service starts. The connect thread writes queued lines in
 * order and flushes each one. When a write fails, it puts that line back at the head of the queue
 * and reconnects a second later. Each socket gets its own reader thread, which turns "Ring" lines
 * into ConnectActivity's static flags and a toast. onDestroy lets the writer drain the queue on a
 * live connection before the socket closes.
 */
package kmt.webrtc.unicalli;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Foreground service that holds the one connection to the presence server, one '|'-terminated
 * message a line. What is sent before the connection is up is kept and sent when it is. A ring
 * from the server ("Ring|caller|kind|") sets ConnectActivity's ringing flag and callee.
 */
public class OpenService extends Service {
    private static final String TAG = "OpenService";
    private static final String CHANNEL_ID = "open_service";
    /**
     * Static, so lines queued before onCreate are kept; a deque, so a line that was taken but not
     * written can go back at the front.
     */
    private static final LinkedBlockingDeque<String> outbox = new LinkedBlockingDeque<>();

    /**
     * Set in onCreate; ring uses it for its toast, so it must hold a context before any Ring line
     * is read.
     */
    public static Context cContext;
    /**
     * Written on the main thread and read by the connect thread, hence volatile.
     */
    private volatile boolean running;
    private Thread connection;

    public static void sendMessage(String message) {
        // Does not wait: the deque has the default capacity of Integer.MAX_VALUE.
        outbox.add(message);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        cContext = this;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.service_running));
        // Notification channels exist from API 26; older releases take the notification without
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId(CHANNEL_ID);
        }
        // Posts the notification at once so the service runs in the foreground; 1 is the only
        // notification id used here.
        startForeground(1, builder.build());

        // The preference is split at ':', so "myhost:7000" gives host "myhost" and port 7000; the
        // port is parsed on the connect thread.
        String[] address = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(getString(R.string.pref_presence_server_key), getString(R.string.pref_presence_server_default)).split(":");
        // Set before the thread starts, so its first loop test passes.
        running = true;
        connection = new Thread(() -> connect(new InetSocketAddress(address[0], Integer.parseInt(address[1]))));
        connection.start();
    }

    // Connects, then writes the outbox line by line; a lost connection is made again.
    private void connect(InetSocketAddress address) {
        while (running) {
            String message = null;
            // Each attempt uses a fresh socket, closed by try-with-resources on return or on any
            // I/O error; the close also ends the reader thread's readLine.
            try (Socket s = new Socket()) {
                // Waits at most 5 seconds for the connection; a failure goes to the catch and then
                // to a retry.
                s.connect(address, 5000);
                new Thread(() -> read(s)).start();
                Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                while (true) {
                    try {
                        // While running, poll waits at most 200 ms, so the loop sees a stop soon;
                        // once stopped, it takes lines without waiting until the queue is empty.
                        message = running ? outbox.poll(200, TimeUnit.MILLISECONDS) : outbox.poll();
                    } catch (InterruptedException stop) {
                        // onDestroy's interrupt lands here; the next pass sees running false.
                        continue;
                    }
                    // After onDestroy the lines still kept, such as Logout, are written before closing.
                    if (message == null && !running) return;
                    if (message == null) continue;
                    // The newline ends the line for the server's line reader.
                    out.write(message + "\n");
                    out.flush();
                    // Cleared once flushed, so the catch puts back only a line that was not
                    // written.
                    message = null;
                }
            } catch (IOException e) {
                Log.d(TAG, "Presence server: " + e.getMessage());
                // addFirst keeps the order: the failed line goes out first on the next connection.
                if (message != null) outbox.addFirst(message);
                // One second between reconnect attempts; the outer loop stops retrying once
                // running is false.
                SystemClock.sleep(1000);
            }
        }
    }

    private void read(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                // split drops trailing empty fields, so "Ring|5550001111|video|" gives exactly
                // three.
                String[] fields = line.split("\\|");
                // Every other line is ignored.
                if (fields.length >= 3 && fields[0].equals("Ring")) {
                    ring(fields[1], fields[2]);
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "Presence server closed: " + e.getMessage());
        }
    }

    // The kind of a ring sets the flag that ButtonAnswer reads: video, voice or 3way.
    static void ring(String caller, String kind) {
        ConnectActivity.callee = caller;
        // Any kind other than "3way" or "voice" counts as video; flags are only set here and never
        // cleared.
        if (kind.equals("3way")) ConnectActivity.threeRinging = true;
        else if (kind.equals("voice")) ConnectActivity.VoIPRinging = true;
        else ConnectActivity.twoRinging = true;
        Context context = cContext;
        // Posted to the main looper because ring runs on the reader thread.
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(context, context.getString(R.string.show_ring, caller), Toast.LENGTH_LONG).show());
    }

    @Override
    public void onDestroy() {
        // running goes false before the interrupt, so the woken writer sees the stop.
        running = false;
        connection.interrupt();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound, so it has no binder.
        return null;
    }
}
