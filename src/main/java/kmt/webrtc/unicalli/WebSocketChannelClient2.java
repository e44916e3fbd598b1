/*
 * Wraps an OkHttp WebSocket whose listener callbacks arrive on OkHttp threads. Each callback is
 * posted to the handler, so the state, the stored IDs and the queue are changed on the handler's
 * thread. The state goes from NEW to CONNECTED on open, and to REGISTERED once register has sent
 * its JSON; CLOSED and ERROR end the connection. register may be called before the socket opens:
 * the IDs are stored, and onOpen sends them. Outgoing text is wrapped in a JSON "send" command.
 */
package kmt.webrtc.unicalli;

import android.os.Handler;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * WebSocket link to the admin server. Every call and every event runs on the handler's thread.
 * What is sent before the channel is registered is kept and sent once it is.
 */
public class WebSocketChannelClient2 {
  private static final String TAG = "WSChannelRTCClient2";
  private final Handler handler;
  private final AdminSocketChannelEvents events;
  private WebSocket ws;
  /**
   * Stored by register on every call, so onOpen can send a registration that came before the
   * socket was open.
   */
  private String roomID;
  private String clientID;
  private AdminSocketConnectionState state;
  /**
   * Held in call order and flushed only by a register made while CONNECTED.
   */
  private final List<String> wsSendQueue = new ArrayList<>();

  /**
   * Possible WebSocket connection states.
   */
  public enum AdminSocketConnectionState { NEW, CONNECTED, REGISTERED, CLOSED, ERROR }

  /**
   * Callback interface for messages delivered on WebSocket.
   * All events are dispatched from a looper executor thread.
   */
  public interface AdminSocketChannelEvents {
    void onAdminSocketMessage(final String message);
    void onAdminSocketClose();
    void onAdminSocketError(final String description);
  }

  public WebSocketChannelClient2(Handler handler, AdminSocketChannelEvents events) {
    this.handler = handler;
    this.events = events;
    state = AdminSocketConnectionState.NEW;
  }

  public AdminSocketConnectionState getState() {
    return state;
  }

  /**
   * postUrl is only logged; each connect builds a new OkHttpClient.
   */
  public void connect(final String wsUrl, final String postUrl) {
    Log.d(TAG, "Connecting WebSocket to: " + wsUrl + ". Post URL: " + postUrl);
    ws = new OkHttpClient().newWebSocket(new Request.Builder().url(wsUrl).build(), new WebSocketListener() {
      @Override
      public void onOpen(WebSocket webSocket, Response response) {
        handler.post(() -> {
          state = AdminSocketConnectionState.CONNECTED;
          // A register that came before the open is sent now, which also flushes the queue.
          if (roomID != null) {
            register(roomID, clientID);
          }
        });
      }

      @Override
      public void onMessage(WebSocket webSocket, String text) {
        handler.post(() -> events.onAdminSocketMessage(text));
      }

      @Override
      public void onClosing(WebSocket webSocket, int code, String reason) {
        // Answers the server's close with the same code to finish the closing handshake.
        webSocket.close(code, null);
        handler.post(() -> closed());
      }

      @Override
      public void onClosed(WebSocket webSocket, int code, String reason) {
        handler.post(() -> closed());
      }

      @Override
      public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        handler.post(() -> {
          // Only the first failure is reported; later ones only keep the ERROR state.
          if (state != AdminSocketConnectionState.ERROR) {
            state = AdminSocketConnectionState.ERROR;
            events.onAdminSocketError("WebSocket connection error: " + t.getMessage());
          }
        });
      }
    });
  }

  private void closed() {
    // onClosing and onClosed both lead here; the guard reports the close once.
    if (state != AdminSocketConnectionState.CLOSED) {
      state = AdminSocketConnectionState.CLOSED;
      events.onAdminSocketClose();
    }
  }

  /** Closes the socket. Its closing reports nothing, as the caller asked for it. */
  public void disconnect() {
    // Set before closing, so the closed() the socket posts later finds CLOSED and reports nothing.
    state = AdminSocketConnectionState.CLOSED;
    if (ws != null) {
      ws.close(1000, null);
    }
  }

  public void register(final String roomID, final String clientID) {
    this.roomID = roomID;
    this.clientID = clientID;
    // In NEW, REGISTERED, CLOSED or ERROR, register only stores the IDs.
    if (state != AdminSocketConnectionState.CONNECTED) {
      Log.d(TAG, "WebSocket register() in state " + state + ", kept until the socket is open");
      return;
    }
    JSONObject json = new JSONObject();
    try {
      json.put("cmd", "register");
      json.put("roomid", roomID);
      json.put("clientid", clientID);
    } catch (JSONException e) {
      // JSONObject.put declares a checked JSONException, which is rethrown unchecked.
      throw new RuntimeException(e);
    }
    ws.send(json.toString());
    // The state changes before the flush, so each send below goes straight out and does not add to
    // the list being iterated.
    state = AdminSocketConnectionState.REGISTERED;
    for (String message : wsSendQueue) {
      send(message);
    }
    wsSendQueue.clear();
  }

  public void send(String message) {
    // Any state but REGISTERED queues the line, including CLOSED and ERROR.
    if (state != AdminSocketConnectionState.REGISTERED) {
      wsSendQueue.add(message);
      return;
    }
    JSONObject json = new JSONObject();
    try {
      // For example, "hello" goes out as {"cmd":"send","msg":"hello"}.
      json.put("cmd", "send");
      json.put("msg", message);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    ws.send(json.toString());
  }
}
