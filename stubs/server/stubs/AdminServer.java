// Replacement (stubs/) for the admin server, written from the app's callers: POST /admin/<id> and
// POST /leave/<id>/<client> over HTTP, and a WebSocket that takes WebSocketChannelClient2's
// register and send messages and answers each command as WebSocketRTCClient2 parses it:
// {"msg": "<JSON text with type and the list>", "error": ""}, or an empty msg with the error.
// "special" photos (photo-find) are the photos posted by users among the asker's favorites.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public class AdminServer extends WebSocketServer {
    private final Store store;
    private final HttpServer http;
    private final CountDownLatch started = new CountDownLatch(1);
    // Each registered socket: [login ID, client ID].
    private final Map<WebSocket, String[]> clients = new ConcurrentHashMap<>();

    public AdminServer(Store store, int httpPort, int wsPort) throws IOException {
        super(new InetSocketAddress("127.0.0.1", wsPort));
        this.store = store;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/admin/", this::join);
        http.createContext("/leave/", this::leave);
    }

    public void begin() throws InterruptedException {
        start();
        started.await();
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void end() throws InterruptedException {
        http.stop(0);
        stop(1000);
    }

    private void join(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/admin/".length());
        JSONObject reply = new JSONObject();
        try {
            reply.put("unicall_id", id).put("client_id", UUID.randomUUID().toString().substring(0, 8))
                    .put("wss_url", "ws://127.0.0.1:" + getPort()).put("wss_post_url", url());
        } catch (JSONException e) {
            throw new IOException(e);
        }
        respond(exchange, id.isEmpty() ? 404 : 200, reply.toString());
    }

    private void leave(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        for (Map.Entry<WebSocket, String[]> client : clients.entrySet()) {
            if (path.length == 4 && Arrays.equals(client.getValue(), new String[] {path[2], path[3]})) {
                client.getKey().close();
            }
        }
        respond(exchange, 200, "{}");
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        clients.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) started.countDown();
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        try {
            JSONObject json = new JSONObject(text);
            if (json.getString("cmd").equals("register")) {
                clients.put(conn, new String[] {json.getString("roomid"), json.getString("clientid")});
            } else if (clients.containsKey(conn)) {
                JSONObject msg = new JSONObject(json.getString("msg"));
                String content = msg.optString("content");
                synchronized (store) {
                    command(conn, clients.get(conn)[0], msg.getString("type"), content.split("\\|", -1));
                }
            } else {
                refuse(conn, "not registered");
            }
        } catch (JSONException e) {
            refuse(conn, "bad message: " + e.getMessage());
        }
    }

    private void refuse(WebSocket conn, String error) {
        conn.send("{\"msg\": \"\", \"error\": " + JSONObject.quote(error) + "}");
    }

    private void reply(WebSocket conn, JSONObject payload) {
        try {
            conn.send(new JSONObject().put("msg", payload.toString()).put("error", "").toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void replyTo(String id, JSONObject payload) {
        for (Map.Entry<WebSocket, String[]> client : clients.entrySet()) {
            if (client.getValue()[0].equals(id)) reply(client.getKey(), payload);
        }
    }

    private static JSONObject list(String type, String key, JSONArray items) throws JSONException {
        return new JSONObject().put("type", type).put(key, items);
    }

    private static JSONObject item(Object... keysAndValues) throws JSONException {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return json;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
    }

    private JSONObject talkItem(Store.Talk talk) throws JSONException {
        return item("id", talk.from, "content", talk.content, "talkdate", talk.date, "photo", talk.photo, "emoticon", talk.emoticon);
    }

    private List<Store.Talk> talkBetween(String user, String other) {
        List<Store.Talk> talk = new ArrayList<>();
        for (Store.Talk t : store.messages) {
            boolean between = (t.from.equals(user) && t.to.equals(other)) || (t.from.equals(other) && t.to.equals(user));
            if (between && !t.deletedFor.contains(user)) talk.add(t);
        }
        return talk;
    }

    private Store.Group group(WebSocket conn, String name) {
        Store.Group group = store.groups.get(name);
        if (group == null) refuse(conn, "no such group: " + name);
        return group;
    }

    // One command of a screen; f holds its '|'-separated fields.
    private void command(WebSocket conn, String user, String type, String[] f) throws JSONException {
        JSONArray items = new JSONArray();
        switch (type) {
            case "favorite":
                for (String id : store.favoritesOf(user)) {
                    items.put(item("check", false, "message", store.favoriteMessages.getOrDefault(id, ""), "name", store.nickname(id), "ID", id));
                }
                reply(conn, list(type, "favorite_list", items));
                break;
            case "favorite-delete":
                store.favoritesOf(f[0]).removeAll(Arrays.asList(f).subList(1, f.length));
                break;
            case "register":
                reply(conn, item("type", type, "register_result", store.favoritesOf(f[0]).add(f[1]) ? "registered" : "exists"));
                break;
            case "favorite-message":
                store.favoriteMessages.put(f[0], f[1]);
                break;
            case "date":
                store.friends.put(f[0], Arrays.copyOfRange(f, 1, 5));
                break;
            case "friend":
                for (Map.Entry<String, String[]> friend : store.friends.entrySet()) {
                    String[] v = friend.getValue();
                    if (friend.getKey().equals(user)) continue;
                    items.put(item("name", store.nickname(friend.getKey()), "ID", friend.getKey(), "sex", v[0], "age", v[1], "language", v[2], "country", v[3]));
                }
                reply(conn, list(type, "friend_list", items));
                break;
            case "message":
                Map<String, Store.Talk> last = new LinkedHashMap<>();
                for (Store.Talk t : store.messages) {
                    String other = t.from.equals(user) ? t.to : t.from;
                    if ((t.from.equals(user) || t.to.equals(user)) && !t.deletedFor.contains(user)) {
                        last.remove(other);
                        last.put(other, t);
                    }
                }
                for (Map.Entry<String, Store.Talk> c : last.entrySet()) {
                    items.put(item("check", false, "name", store.nickname(c.getKey()), "ID", c.getKey(), "content", c.getValue().content));
                }
                reply(conn, list(type, "message_box", items));
                break;
            case "messagebox-delete":
                for (String other : Arrays.asList(f).subList(1, f.length)) {
                    for (Store.Talk t : talkBetween(f[0], other)) t.deletedFor.add(f[0]);
                }
                break;
            case "message-talk":
                for (Store.Talk t : talkBetween(user, f[0])) items.put(talkItem(t));
                reply(conn, list(type, "message_talk", items));
                reply(conn, item("type", "message-count", "count", String.valueOf(items.length())));
                break;
            case "message-count":
                reply(conn, item("type", type, "count", String.valueOf(talkBetween(user, f[0]).size())));
                break;
            case "message-send":
                Store.Talk sent = new Store.Talk(user, f[0], f[1], now(), store.fileUrl(f[2]), f[3]);
                store.messages.add(sent);
                JSONObject push = list(type, "message_send", items.put(talkItem(sent))).put("ID", f[0]).put("sender_id", user);
                replyTo(f[0], push);
                if (!f[0].equals(user)) replyTo(user, push);
                reply(conn, item("type", "message-count", "count", String.valueOf(talkBetween(user, f[0]).size())));
                break;
            case "message-fcm":
            case "group-fcm":
                store.pushes.add(type + "|" + user + "|" + f[0] + "|");
                break;
            case "group":
                for (Map.Entry<String, Store.Group> g : store.groups.entrySet()) {
                    Store.Group group = g.getValue();
                    if (group.members.containsKey(user) || "O".equals(group.open)) {
                        items.put(item("name", g.getKey(), "open", group.open, "content", group.content));
                    }
                }
                reply(conn, list(type, "group_name", items));
                break;
            case "group-create":
                if (store.groups.containsKey(f[0])) {
                    refuse(conn, "group exists: " + f[0]);
                } else {
                    Store.Group created = new Store.Group(f[1], f[2], f[3]);
                    created.members.put(f[1], store.nickname(f[1]));
                    store.groups.put(f[0], created);
                }
                break;
            case "group-member":
                Store.Group members = group(conn, f[0]);
                if (members == null) break;
                for (Map.Entry<String, String> m : members.members.entrySet()) items.put(item("name", m.getValue(), "ID", m.getKey(), "check", false));
                reply(conn, list(type, "group_member", items));
                break;
            case "group-favorite":
                Store.Group invitable = group(conn, f[1]);
                if (invitable == null) break;
                for (String id : store.favoritesOf(f[0])) {
                    if (!invitable.members.containsKey(id)) items.put(item("name", store.nickname(id), "ID", id, "check", false));
                }
                reply(conn, list(type, "group_favorite", items));
                break;
            case "group-edit":
                Store.Group edited = group(conn, f[0]);
                if (edited == null) break;
                for (int i = 1; i + 1 < f.length; i += 2) edited.members.put(f[i + 1], f[i]);
                break;
            case "group-delete":
                Store.Group deleted = group(conn, f[0]);
                if (deleted == null) break;
                if (deleted.owner.equals(f[1])) store.groups.remove(f[0]);
                else deleted.members.remove(f[1]);
                break;
            case "group-talk":
                Store.Group talk = group(conn, f[0]);
                if (talk == null) break;
                talk.viewers.add(user);
                for (Store.Talk t : talk.talk) items.put(talkItem(t));
                reply(conn, list(type, "group_talk", items));
                reply(conn, item("type", "group-count", "count", String.valueOf(talk.members.size())));
                break;
            case "group-count":
                Store.Group counted = group(conn, f[0]);
                if (counted != null) reply(conn, item("type", type, "count", String.valueOf(counted.members.size())));
                break;
            case "group-send":
                Store.Group to = group(conn, f[0]);
                if (to == null) break;
                Store.Talk said = new Store.Talk(user, f[0], f[1], now(), store.fileUrl(f[2]), f[3]);
                to.talk.add(said);
                to.viewers.add(user);
                JSONObject groupPush = list(type, "group_send", items.put(talkItem(said))).put("ID", f[0]).put("sender_id", user);
                for (String viewer : to.viewers) replyTo(viewer, groupPush);
                break;
            case "group-end":
                Store.Group left = store.groups.get(f[0]);
                if (left != null) left.viewers.remove(user);
                break;
            case "group-lecture":
                if (group(conn, f[0]) != null) store.lectures.add(f[0] + "|" + user + "|");
                break;
            case "photo-post":
                String weekday = new SimpleDateFormat("EEEE", Locale.US).format(new Date());
                store.photos.add(0, new Store.Photo(f[0], f[1], store.fileUrl(f[2]), weekday));
                break;
            case "photo":
                for (Store.Photo p : store.photos) items.put(item("image_url", p.url, "phone", p.id, "title", p.title));
                reply(conn, list(type, "photo_image", items));
                break;
            case "photo-find":
                for (Store.Photo p : store.photos) {
                    boolean special = f[1].equals("special") && store.favoritesOf(f[0]).contains(p.id);
                    if (special || p.weekday.equals(f[1])) items.put(item("image_url", p.url, "unicall_id", p.id, "unicall_nickname", store.nickname(p.id)));
                }
                reply(conn, list(type, "photo_find", items));
                break;
            default:
                refuse(conn, "unknown command: " + type);
        }
    }
}
