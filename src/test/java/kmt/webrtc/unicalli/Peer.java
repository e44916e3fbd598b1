/*
 * Acts as a second user of the admin server's WebSocket in tests. The constructor connects and
 * registers under the given ID with client ID "peer". command wraps a type and its '|'-separated
 * content in a send message. onMessage unwraps each incoming frame into the replies queue, and
 * next takes from that queue until a reply of the wanted type arrives, throwing away any reply of
 * another type.
 */
package kmt.webrtc.unicalli;

import static org.junit.Assert.assertNotNull;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

import java.net.URI;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A second user on the admin server's WebSocket, speaking its protocol as the app does. */
class Peer extends WebSocketClient {
    /**
     * Filled on the WebSocket client's own thread by onMessage and drained by the test thread in
     * next, which is why a blocking queue is used.
     */
    final LinkedBlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();

    Peer(int port, String id) throws Exception {
        super(new URI("ws://127.0.0.1:" + port));
        // Waits for the handshake to finish, so the register message below goes out on an open
        // socket rather than failing as not connected.
        connectBlocking();
        send(new JSONObject().put("cmd", "register").put("roomid", id).put("clientid", "peer").toString());
    }

    void command(String type, String content) throws Exception {
        JSONObject msg = new JSONObject().put("type", type).put("content", content);
        send(new JSONObject().put("cmd", "send").put("msg", msg.toString()).toString());
    }

    /** The next reply of the given type, its msg parsed. */
    JSONObject next(String type) throws Exception {
        // Each poll waits up to ten seconds, so the wait resets after every unmatched reply; only
        // ten silent seconds end the loop.
        for (JSONObject reply; (reply = replies.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (type.equals(reply.optString("type"))) return reply;
        }
        // The value is always null here, so this assertion always fails with the named reply type,
        // and the return below is never reached.
        assertNotNull("no " + type + " reply", null);
        return null;
    }

    @Override
    public void onMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            // An empty msg is the server's refusal form. It becomes an object of type "error"
            // holding the error text, so next("error") can wait for it like any other reply.
            replies.add(json.getString("msg").isEmpty() ? new JSONObject().put("type", "error").put("error", json.getString("error"))
                    : new JSONObject(json.getString("msg")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception ex) {
    }
}
