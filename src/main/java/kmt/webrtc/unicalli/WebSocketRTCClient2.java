/*
 * Signaling client for an admin server. connectToServer hands work to a private handler thread.
 * That thread fetches signaling parameters for a room over HTTP, builds per-client message and
 * leave URLs, reports the connection, then connects and registers a WebSocket channel. Incoming
 * WebSocket text is unwrapped from a "msg" envelope, dispatched on its inner "type" into item
 * arrays, and delivered through SignalingEvents. Outgoing type and content messages go out as JSON
 * over the same channel, and only while CONNECTED. Errors move the state to ERROR and reach the
 * listener once until the next connect. disconnectFromAdmin posts a leave request when connected,
 * closes the channel and stops the thread.
 */
package kmt.webrtc.unicalli;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import kmt.webrtc.unicalli.util.AsyncHttpURLConnection2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketRTCClient2 implements AppRTCClient2, WebSocketChannelClient2.AdminSocketChannelEvents {
    private static final String TAG = "ASRTCClient";

    /**
     * These are path segments placed between the base URL and the room id when the join, message
     * and leave URLs are built.
     */
    private static final String ADMIN_JOIN = "admin";
    private static final String ADMIN_MESSAGE = "message";
    private static final String ADMIN_LEAVE = "leave";

    /**
     * The state is NEW when a connect starts, CONNECTED once signaling parameters arrive, CLOSED
     * after disconnect, and ERROR after the first reported error. Both send methods refuse to send
     * in any state but CONNECTED.
     */
    private enum ConnectionState {NEW, CONNECTED, CLOSED, ERROR}
    /**
     * Only MESSAGE posts have their response body checked for a result. Responses to LEAVE posts
     * are ignored.
     */
    private enum MessageType {MESSAGE, LEAVE }

    /**
     * Every post goes to one looper, so connect, send, disconnect and error updates run one after
     * another in posting order.
     */
    private final Handler handler;
    /**
     * Each instance keeps its own. connectToServer stores it before posting, and later runnables on
     * the handler thread read it when they build the URLs.
     */
    private AppRTCClient2.AdminParameters adminParameters;
    private SignalingEvents events;
    private WebSocketChannelClient2 asClient;
    private ConnectionState adminState;
    private String messageUrl;
    private String leaveUrl;

    /**
     * connectToServer overwrites this with roomUrl before any URL is built, so the initializer
     * only holds until the first connect.
     */
    private String adminUrl = "https://admin.example:6501";

    public WebSocketRTCClient2(SignalingEvents events) {
        this.events = events;
        adminState = ConnectionState.NEW;
        // Each instance gets its own thread. It is started before getLooper, which returns that
        // thread's looper once it is ready, and it ends only when disconnectFromAdmin quits the
        // looper.
        final HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void connectToServer(AdminParameters adminParameters) {
        // Both fields are stored on the caller's thread before the post, so the posted runnable
        // builds the join URL from these values.
        this.adminParameters = adminParameters;
        adminUrl = adminParameters.roomUrl;
        handler.post(() -> {
            connectToAdminInternal();
        });
    }

    @Override
    public void disconnectFromAdmin () {
        handler.post(new Runnable() {
            @Override
            public void run() {
                disconnectFromAdminInternal();
                // Quitting after the disconnect work means later posts, such as sends or error
                // updates, are never run. The handler is final, so this instance cannot connect
                // again.
                handler.getLooper().quit();
            }
        });
    }

    // Connects to the admin server - function runs on a local looper thread.
    private void connectToAdminInternal() {
        String connectionUrl = getConnectionUrl(adminParameters);
        // Resetting here also clears an earlier ERROR, so errors from the new attempt are reported
        // again.
        adminState = ConnectionState.NEW;

        // The channel client is created before the fetch so signalingParametersReady can connect
        // it. It gets this handler, so its events arrive on the same thread. A channel from an
        // earlier connect is closed first.
        if (asClient != null) asClient.disconnect();
        asClient = new WebSocketChannelClient2(handler, this);

        AdminDataFetcher.AdminDataFetcherEvents admincallbacks =
                new AdminDataFetcher.AdminDataFetcherEvents() {
                    @Override
                    public void onSignalingParametersReady(final SignalingParameters params) {
                        // The fetcher may call back from its own thread. Reposting keeps
                        // signalingParametersReady on the handler thread with the other state
                        // changes.
                        WebSocketRTCClient2.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                WebSocketRTCClient2.this.signalingParametersReady(params);
                            }
                        });
                    }

                    @Override
                    public void onSignalingParametersError (String description) {
                        // No repost is needed here because reportError already posts its state
                        // change to the handler.
                        WebSocketRTCClient2.this.reportError(description);
                    }
                };

        // The request runs asynchronously. Its outcome arrives through the callbacks above, and
        // nothing waits here.
        new AdminDataFetcher(connectionUrl, null, admincallbacks).makeRequest();
    }

    private void disconnectFromAdminInternal() {
        Log.d(TAG, "Disconnect. Room state: " + adminState);
        // leaveUrl is only set once parameters have arrived, which is also when the state becomes
        // CONNECTED, so the leave post is skipped before that point.
        if (adminState == ConnectionState.CONNECTED) {
            Log.d(TAG, "Closing room.");
            sendPostMessage(MessageType.LEAVE, leaveUrl, null);
        }
        // The WebSocket is closed in any state, also after an error.
        if (asClient != null) asClient.disconnect();
        // After this, sendTypeMessage and sendContentMessage report an error instead of sending,
        // as long as their runnables still run.
        adminState = ConnectionState.CLOSED;
    }

    // Helper functions to get connection, post message and leave message URLs
    private String getConnectionUrl (AdminParameters adminParameters) {
        // For example, a base of "base" and a room id of "r1" give "base/admin/r1". No client id
        // exists yet at this point.
        return adminUrl + "/" + ADMIN_JOIN + "/" + adminParameters.roomId;
    }

    private String getMessageUrl(AdminParameters adminParameters, SignalingParameters signalingParameters) {
        // With base "base", room "r1" and client "c7", this gives "base/message/r1/c7". The leave
        // URL below differs only in the "leave" segment.
        return adminUrl + "/" + ADMIN_MESSAGE + "/" + adminParameters.roomId + "/" + signalingParameters.clientId;
    }

    private String getLeaveUrl(AdminParameters adminParameters, SignalingParameters signalingParameters) {
        return adminUrl + "/" + ADMIN_LEAVE + "/" + adminParameters.roomId + "/" + signalingParameters.clientId;
    }

    // Callback issued when signaling parameters are extracted. Runs on local looper thread.
    private void signalingParametersReady (final SignalingParameters signalingParameters) {
        Log.d(TAG, "Admin connection completed.");

        // Both URLs need the clientId that the admin server assigns, so they can only be built
        // here and not in connectToServer.
        messageUrl = getMessageUrl(adminParameters, signalingParameters);
        leaveUrl = getLeaveUrl(adminParameters, signalingParameters);
        Log.d(TAG, "Message URL: " + messageUrl);
        Log.d(TAG, "Leave URL: " + leaveUrl);
        // The state becomes CONNECTED before the listener hears of the connection, so sends it
        // posts from onConnectedToServer pass the state check.
        adminState = ConnectionState.CONNECTED;

        // Fire connection callback.
        events.onConnectedToServer(signalingParameters);

        // Connect and register WebSocket client.
        asClient.connect(signalingParameters.wssUrl, signalingParameters.wssPostUrl);
        // Registration follows connect. Until the channel reports REGISTERED, onAdminSocketMessage
        // drops incoming messages.
        asClient.register(adminParameters.roomId, signalingParameters.clientId);
    }

    @Override
    public void sendTypeMessage (String type) {
        handler.post(() -> {
            // The state is checked when the runnable runs on the handler thread, not when the
            // caller asks to send. A send queued before a disconnect or error is therefore
            // refused.
            if (adminState != ConnectionState.CONNECTED) {
                reportError("Sending Data in non connected state.");
                return;
            }
            JSONObject json = new JSONObject();
            jsonPut(json, "type", type);
            // For example, type "bye" is sent as {"type":"bye"}.
            asClient.send(json.toString());
        });
    }

    @Override
    public void sendContentMessage (String type, String content) {
        handler.post(() -> {
            if (adminState != ConnectionState.CONNECTED) {
                reportError("Sending Data in non connected state.");
                return;
            }

            JSONObject json = new JSONObject();
            jsonPut(json, "type", type);
            // JSONObject.toString escapes the content, so quotes or newlines in it cannot break
            // the message framing.
            jsonPut(json, "content", content);

            asClient.send(json.toString());

        });
    }

    // --------------------------------------------------------------------
    // AdminSocketChannelEvents interface implementation.
    // All events are called by WebSocketChannelClient2 on a local looper thread
    // (passed to WebSocket client constructor).
    @Override
    public void onAdminSocketMessage(final String msg) {  // websocket message
        Log.d(TAG, "WebSocket message arrived");
        // Messages that arrive between connect and successful registration are logged and
        // discarded, not reported as errors.
        if (asClient.getState() != WebSocketChannelClient2.AdminSocketConnectionState.REGISTERED) {
            Log.e(TAG, "Got WebSocket message in non registered state.");
            return;
        }
        try {
            JSONObject json = new JSONObject(msg);
            // A missing "msg" key throws and ends up in the parsing-error report below. A missing
            // "error" key yields an empty string.
            String result = json.getString("msg");
            String smserror = json.optString("error");

            if(result.length() > 0) {
                // The "msg" value is itself JSON text. For example,
                // {"msg":"{\"type\":\"message-count\",\"count\":\"3\"}"} reaches the message-count
                // branch and calls onMessageCount("3").
                JSONObject json2=new JSONObject(result);
                String type=json2.optString("type");
                int i;

                // Each list type reads the array under its own key, maps every element with a
                // matching mapper, and hands the whole array to one callback. An empty array gives
                // an empty item array.
                if(type.equals("photo")) {
                    JSONArray json_array = json2.getJSONArray("photo_image");
                    ConnectActivity.ReceiveItem[] items = new ConnectActivity.ReceiveItem[json_array.length()];

                    for (i = 0; i < json_array.length(); i++) {
                        items[i] = toJavaListP(json_array.getJSONObject(i));
                    }
                    events.onPhoto(items);
                } else if(type.equals("photo-find")) {
                    JSONArray json_array = json2.getJSONArray("photo_find");
                    GalleryActivity.ReceiveItem[] items = new GalleryActivity.ReceiveItem[json_array.length()];

                    for (i = 0; i < json_array.length(); i++) {
                        items[i] = toJavaListGP(json_array.getJSONObject(i));
                    }
                    events.onFindPhoto(items);
                } else if(type.equals("favorite")) {
                    JSONArray json_array = json2.getJSONArray("favorite_list");
                    ContactActivity.ReceiptItem[] items = new ContactActivity.ReceiptItem[json_array.length()];

                    for (i = 0; i < json_array.length(); i++) {
                        items[i] = toJavaListF(json_array.getJSONObject(i));
                    }
                    events.onFavorite(items);
                } else if(type.equals("friend")) {
                    JSONArray json_array = json2.getJSONArray("friend_list");
                    FriendActivity.ReceiptItem[] items = new FriendActivity.ReceiptItem[json_array.length()];

                    for (i = 0; i < json_array.length(); i++) {
                        items[i] = toJavaListR(json_array.getJSONObject(i));
                    }
                    events.onFriend(items);
                } else if(type.equals("message")) {
                    JSONArray json_array = json2.getJSONArray("message_box");
                    MessageBoxActivity.ReceiptItem[] items = new MessageBoxActivity.ReceiptItem[json_array.length()];

                    for (i = 0; i < json_array.length(); i++) {
                        items[i] = toJavaListM(json_array.getJSONObject(i));
                    }
                    events.onMessageBox(items);
                } else if(type.equals("group")) {
                    JSONArray json_array = json2.getJSONArray("group_name");
                    GroupTalkActivity.ReceiptItem[] items = new GroupTalkActivity.ReceiptItem[json_array.length()];

                    for (i = 0; i < json_array.length(); i++) {
                        items[i] = toJavaListG(json_array.getJSONObject(i));
                    }
                    events.onGroupName(items);
                } else if(type.equals("group-member")) {
                    JSONArray json_array = json2.getJSONArray("group_member");
                    GroupEditActivity.ReceiveItem[] items = new GroupEditActivity.ReceiveItem[json_array.length()];

                    for (i = 0; i < json_array.length(); i++) {
                        items[i] = toJavaListGM(json_array.getJSONObject(i));
                    }
                    events.onGroupMember(items);
                } else if(type.equals("group-favorite")) {
                    // Group-favorite entries are read from their own key but are mapped and
                    // delivered exactly as group-member entries are, through onGroupMember.
                    JSONArray json_array = json2.getJSONArray("group_favorite");
                    GroupEditActivity.ReceiveItem[] items = new GroupEditActivity.ReceiveItem[json_array.length()];

                    for (i = 0; i < json_array.length(); i++) {
                        items[i] = toJavaListGM(json_array.getJSONObject(i));
                    }
                    events.onGroupMember(items);
                } else if(type.equals("register")) {
                    // The inner object carries the single value, so no array is read for this
                    // type.
                    events.onRegister(json2.getString("register_result"));
                } else if(type.equals("message-talk")) {
                    JSONArray json_array = json2.getJSONArray("message_talk");
                    MessageTalkActivity.TalkItem[] items = new MessageTalkActivity.TalkItem[json_array.length()];

                    for (i = 0; i < json_array.length(); i++) {
                        items[i] = toJavaListSend(json_array.getJSONObject(i));
                    }
                    events.onMessageTalk(items);
                } else if(type.equals("message-count")) {
                    events.onMessageCount(json2.getString("count"));
                } else if(type.equals("message-send")) {
                    JSONArray json_array = json2.getJSONArray("message_send");
                    MessageTalkActivity.TalkItem[] items = new MessageTalkActivity.TalkItem[json_array.length()];

                    for (i = 0; i < json_array.length(); i++) {
                        items[i] = toJavaListSend(json_array.getJSONObject(i));
                    }

                    // ID and sender_id come from the inner object, while content, talkdate, photo
                    // and emoticon come from the first array element only. An empty array throws
                    // JSONException, which is caught below.
                    events.onMessageSend(json2.getString("ID"),json_array.getJSONObject(0).getString("content"),json2.getString("sender_id"),
                                            json_array.getJSONObject(0).getString("talkdate"),
                                            json_array.getJSONObject(0).getString("photo"),
                                            json_array.getJSONObject(0).getString("emoticon"));
                } else if(type.equals("group-talk")) {
                    JSONArray json_array = json2.getJSONArray("group_talk");
                    GroupMessageActivity.TalkItem[] items = new GroupMessageActivity.TalkItem[json_array.length()];

                    for (i = 0; i < json_array.length(); i++) {
                        items[i] = toJavaListGSend(json_array.getJSONObject(i));
                    }
                    events.onGroupTalk(items);
                } else if(type.equals("group-count")) {
                    events.onGroupCount(json2.getString("count"));
                } else if(type.equals("group-send")) {
                    JSONArray json_array = json2.getJSONArray("group_send");
                    GroupMessageActivity.TalkItem[] items = new GroupMessageActivity.TalkItem[json_array.length()];

                    for (i = 0; i < json_array.length(); i++) {
                        items[i] = toJavaListGSend(json_array.getJSONObject(i));
                    }
                    // This mirrors message-send: top-level ID and sender_id plus the fields of the
                    // first group_send element.
                    events.onGroupSend(json2.getString("ID"),json_array.getJSONObject(0).getString("content"),json2.getString("sender_id"),
                            json_array.getJSONObject(0).getString("talkdate"),
                            json_array.getJSONObject(0).getString("photo"),
                            json_array.getJSONObject(0).getString("emoticon"));
                } else if(type.equals("bye")) {
                    // A bye message is handled like a closed socket, with the same onChannelClose
                    // notification.
                    events.onChannelClose();
                }
                else {
                    // An unknown type reports an error, which moves the state to ERROR and blocks
                    // further sends.
                    reportError("Unexpected WebSocket message: " + msg);
                }
            }  else {
                // When "msg" is empty, a non-empty "error" field is reported as the server's error
                // text. Otherwise the whole raw message is quoted.
                if (smserror != null && smserror.length() > 0) {
                    reportError("WebSocket error message: " + smserror);
                } else {
                    reportError("Unexpected WebSocket message: " + msg);
                }
            }
        } catch (JSONException e) {
            // A missing key or wrong value type anywhere in the envelope, the inner object or any
            // item mapper ends here as a single channel error. Items parsed before the failure are
            // not delivered.
            reportError("WebSocket message JSON parsing error: " + e.toString());
        }
    }

    @Override
    public void onAdminSocketClose() {
        // The close is passed on without changing adminState, so the state stays CONNECTED until
        // disconnect or an error.
        events.onChannelClose();
    }

    @Override
    public void onAdminSocketError(final String description) {
        reportError("WebSocket error: " + description);
    }

    // --------------------------------------------------------------------
    // Helper functions.
    private void reportError(final String errorMessage) {
        // The log line is written at once on the calling thread. The state change is posted, so an
        // error raised from a fetch or HTTP callback thread still updates adminState on the
        // handler thread.
        Log.e(TAG, errorMessage);
        handler.post(() -> {
            // Only the first error since the last connect reaches onChannelError. Later errors are
            // logged but not forwarded until connectToAdminInternal resets the state to NEW.
            if (adminState != ConnectionState.ERROR) {
                adminState = ConnectionState.ERROR;
                events.onChannelError(errorMessage);
            }
        });
    }

    // Put a |key|->|value| mapping in |json|.
    private static void jsonPut(JSONObject json, String key, Object value) {
        try {
            // JSONObject.put declares a checked exception. It is rethrown unchecked so the sending
            // lambdas need no try block.
            json.put(key, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    // Send a POST message to the admin server.
    private void sendPostMessage (final WebSocketRTCClient2.MessageType messageType, final String url, final String message) {
        String logInfo = url;
        if (message != null) {
            logInfo += ". Message: " + message;
        }
        Log.d(TAG, "C->GAE: " + logInfo);
        AsyncHttpURLConnection2.AsyncHttpEvents httpcallbacks = new AsyncHttpURLConnection2.AsyncHttpEvents() {
            @Override
            public void onHttpError (String errorMessage) {
                // A transport failure is reported for both message types, including the leave post
                // sent during disconnect.
                reportError("GAE POST error: " + errorMessage);
            }

            @Override
            public void onHttpComplete (String response) {
                // Only MESSAGE posts check the body. A response without "result", or with any
                // value other than "SUCCESS", is reported as an error.
                if (messageType == WebSocketRTCClient2.MessageType.MESSAGE) {
                    try {
                        JSONObject roomJson = new JSONObject(response);
                        String result = roomJson.getString("result");
                        if (!result.equals("SUCCESS")) {
                            reportError("GAE POST error: " + result);
                        }
                    } catch (JSONException e) {
                        reportError("GAE POST JSON error: " + e.toString());
                    }
                }
            }
        };

        // The send is asynchronous, so disconnectFromAdminInternal continues and closes the
        // WebSocket without waiting for the leave response.
        AsyncHttpURLConnection2 httpConnection = new AsyncHttpURLConnection2("POST", url, message, httpcallbacks);
        httpConnection.send();
    }

    /**
     * Each mapper requires every listed key. getString throws JSONException for a missing key, and
     * that exception propagates to onAdminSocketMessage's catch.
     */
    ConnectActivity.ReceiveItem toJavaListP(JSONObject json) throws JSONException {
        return new ConnectActivity.ReceiveItem(
                json.getString("image_url"),
                json.getString("phone"),
                json.getString("title"));
    }

    GalleryActivity.ReceiveItem toJavaListGP(JSONObject json) throws JSONException {
        return new GalleryActivity.ReceiveItem(
                json.getString("image_url"),
                json.getString("unicall_id"),
                json.getString("unicall_nickname")
        );
    }

    /**
     * getBoolean accepts a JSON boolean or the strings "true" and "false". Any other value for
     * "check" throws JSONException.
     */
    ContactActivity.ReceiptItem toJavaListF(JSONObject json) throws JSONException {
        return new ContactActivity.ReceiptItem(
                json.getBoolean("check"),
                json.getString("message"),
                json.getString("name"),
                json.getString("ID")
        );
    }

    /**
     * All six fields are read as strings, so the entry must have every one of these keys.
     */
    FriendActivity.ReceiptItem toJavaListR(JSONObject json) throws JSONException {
        return new FriendActivity.ReceiptItem(
                json.getString("name"),
                json.getString("ID"),
                json.getString("sex"),
                json.getString("age"),
                json.getString("language"),
                json.getString("country")
        );
    }

    /**
     * The message-box entry must have "check", "name", "ID" and "content"; the same getBoolean
     * rule applies to "check".
     */
    MessageBoxActivity.ReceiptItem toJavaListM(JSONObject json) throws JSONException {
        return new MessageBoxActivity.ReceiptItem(
                json.getBoolean("check"),
                json.getString("name"),
                json.getString("ID"),
                json.getString("content")
        );
    }

    /**
     * The group entry needs a string "name", "open" and "content".
     */
    GroupTalkActivity.ReceiptItem toJavaListG(JSONObject json) throws JSONException {
        return new GroupTalkActivity.ReceiptItem(
                json.getString("name"),
                json.getString("open"),
                json.getString("content")
        );
    }

    /**
     * This mapper builds entries for both the group-member and group-favorite branches.
     */
    GroupEditActivity.ReceiveItem toJavaListGM(JSONObject json) throws JSONException {
        return new GroupEditActivity.ReceiveItem(
                json.getString("name"),
                json.getString("ID"),
                json.getBoolean("check")
        );
    }

    /**
     * Each talk entry needs a lowercase "id", unlike the uppercase "ID" read from the inner object
     * in the message-send branch.
     */
    MessageTalkActivity.TalkItem toJavaListSend(JSONObject json) throws JSONException {
        return new MessageTalkActivity.TalkItem(
                json.getString("id"),
                json.getString("content"),
                json.getString("talkdate"),
                json.getString("photo"),
                json.getString("emoticon")
        );
    }

    /**
     * Group talk entries use the same five keys as direct talk entries but become
     * GroupMessageActivity items.
     */
    GroupMessageActivity.TalkItem toJavaListGSend(JSONObject json) throws JSONException {
        return new GroupMessageActivity.TalkItem(
                json.getString("id"),
                json.getString("content"),
                json.getString("talkdate"),
                json.getString("photo"),
                json.getString("emoticon")
        );
    }
}
