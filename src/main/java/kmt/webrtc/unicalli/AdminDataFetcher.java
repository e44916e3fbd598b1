/*
 * Sends roomMessage as a POST to roomUrl and turns the JSON reply into signaling parameters for
 * the caller's listener. makeRequest starts an AsyncHttpURLConnection2 request, and its anonymous
 * callbacks pass either the transport error or the response text on. roomHttpResponseParse then
 * reads the client ID and the two WebSocket URLs. The result never comes back as a return value:
 * it arrives only through AdminDataFetcherEvents, as either the ready callback or the error
 * callback.
 */
package kmt.webrtc.unicalli;

import android.util.Log;

import kmt.webrtc.unicalli.util.AsyncHttpURLConnection2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronously requests the signaling parameters from the admin server.
 */
public class AdminDataFetcher {
  private static final String TAG = "AdminDataFetcher";
  private static final int TURN_HTTP_TIMEOUT_MS = 8000;
  private final AdminDataFetcherEvents events;
  private final String roomMessage;
  private final String roomUrl;

  /**
   * Admin data fetch callbacks.
   */
  public interface AdminDataFetcherEvents {
    /**
     * Callback fired once the admin data has been fetched.
     */
    void onSignalingParametersReady(final AppRTCClient2.SignalingParameters params);

    /**
     * Callback for fetching admin data error.
     */
    void onSignalingParametersError(final String description);
  }

  public AdminDataFetcher(String roomUrl, String roomMessage, AdminDataFetcherEvents events) {
    this.roomUrl = roomUrl;
    this.roomMessage = roomMessage;
    this.events = events;
  }

  /**
   * Each call starts a new independent request, and the outcome is delivered later through events.
   */
  public void makeRequest() {
    AsyncHttpURLConnection2 httpConnection = new AsyncHttpURLConnection2(
        "POST", roomUrl, roomMessage, new AsyncHttpURLConnection2.AsyncHttpEvents() {
      @Override
      public void onHttpError(String errorMessage) {
        Log.e(TAG, "Room connection error: " + errorMessage);
        // Transport failures reach the listener with the connection's own message and no prefix.
        events.onSignalingParametersError(errorMessage);
      }

      @Override
      public void onHttpComplete(String response) {
        roomHttpResponseParse(response);
      }
    });
    httpConnection.send();
  }

  // Parses the admin response into signaling parameters.
  private void roomHttpResponseParse(String response) {
    try {
      JSONObject roomJson = new JSONObject(response);
      Log.d(TAG, "Room response: " + response);

      // Required field; a missing value is reported as a parsing error.
      roomJson.getString("unicall_id");
      // getString throws JSONException when a key is missing, so any absent field skips the ready
      // callback and reports a prefixed parsing error instead.
      String clientId = roomJson.getString("client_id");
      String wssUrl = roomJson.getString("wss_url");
      String wssPostUrl = roomJson.getString("wss_post_url");
      Log.d(TAG, "ClientId: " + clientId);
      Log.d(TAG, "WSS url: " + wssUrl);
      Log.d(TAG, "WSS POST url: " + wssPostUrl);

      AppRTCClient2.SignalingParameters params = new AppRTCClient2.SignalingParameters(
          clientId, wssUrl, wssPostUrl);
      // This is reached only after all four keys have been read without an exception.
      events.onSignalingParametersReady(params);
    } catch (JSONException e) {
      events.onSignalingParametersError(
          "Tip Data JSON parsing error: " + e.toString());
    }
  }
}
