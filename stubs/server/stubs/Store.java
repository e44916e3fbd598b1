// Replacement (stubs/) for the app's servers: the one in-memory store that the admin server, the
// presence server and the upload host share, filled only by what users log in with, send and create.
package stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Store {
    public final Map<String, String> nicknames = new ConcurrentHashMap<>();
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    // Push requests (message-fcm, group-fcm) and lectures, recorded as no push service runs here.
    public final List<String> pushes = new ArrayList<>();
    public final List<String> lectures = new ArrayList<>();
    final Map<String, Set<String>> favorites = new LinkedHashMap<>();
    final Map<String, String> favoriteMessages = new LinkedHashMap<>();
    final Map<String, String[]> friends = new LinkedHashMap<>();
    final List<Talk> messages = new ArrayList<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final List<Photo> photos = new ArrayList<>();
    String uploadBase = "";

    String nickname(String id) {
        return nicknames.getOrDefault(id, id);
    }

    // The address a stored file is served at, or "NOT" where there is none.
    String fileUrl(String name) {
        return name.isEmpty() ? "NOT" : uploadBase + "/files/" + name;
    }

    Set<String> favoritesOf(String id) {
        return favorites.computeIfAbsent(id, k -> new LinkedHashSet<>());
    }

    static class Talk {
        final String from, to, content, date, photo, emoticon;
        final Set<String> deletedFor = new LinkedHashSet<>();

        Talk(String from, String to, String content, String date, String photo, String emoticon) {
            this.from = from;
            this.to = to;
            this.content = content;
            this.date = date;
            this.photo = photo;
            this.emoticon = emoticon;
        }
    }

    static class Group {
        final String owner, open, content;
        final Map<String, String> members = new LinkedHashMap<>();
        final Set<String> viewers = new LinkedHashSet<>();
        final List<Talk> talk = new ArrayList<>();

        Group(String owner, String open, String content) {
            this.owner = owner;
            this.open = open;
            this.content = content;
        }
    }

    static class Photo {
        final String id, title, url, weekday;

        Photo(String id, String title, String url, String weekday) {
            this.id = id;
            this.title = title;
            this.url = url;
            this.weekday = weekday;
        }
    }
}
