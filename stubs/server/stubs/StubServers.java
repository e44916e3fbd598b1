// Replacement (stubs/) for the app's servers, started together on one store: the admin server,
// the presence server and the upload host. `main` takes the ports (0 picks free ones) and prints
// where each listens.
package stubs;

import android.content.Context;
import android.preference.PreferenceManager;

public class StubServers {
    public final Store store = new Store();
    public final AdminServer admin;
    public final PresenceServer presence;
    public final UploadHost upload;

    public StubServers(int adminPort, int socketPort, int presencePort, int uploadPort) throws Exception {
        upload = new UploadHost(store, uploadPort);
        admin = new AdminServer(store, adminPort, socketPort);
        admin.begin();
        presence = new PresenceServer(store, presencePort);
    }

    /** Points the app at these servers: its two server settings, and the JVM's proxy and trust for uploads. */
    public void pointAppAt(Context app) {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(upload.port()));
        System.setProperty("javax.net.ssl.trustStore", upload.keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("admin_url_preference", admin.url())
                .putString("presence_server_preference", presence.address()).commit();
    }

    public void end() throws Exception {
        admin.end();
        presence.end();
        upload.end();
    }

    public static void main(String[] args) throws Exception {
        int[] ports = {6501, 6505, 6500, 6580};
        for (int i = 0; i < args.length && i < ports.length; i++) ports[i] = Integer.parseInt(args[i]);
        StubServers servers = new StubServers(ports[0], ports[1], ports[2], ports[3]);
        System.out.println("admin server:    " + servers.admin.url() + " (WebSocket ws://127.0.0.1:" + servers.admin.getPort() + ")");
        System.out.println("presence server: " + servers.presence.address());
        System.out.println("upload host:     127.0.0.1:" + servers.upload.port() + " (as the HTTPS proxy; trust store " + servers.upload.keyStore + ", password changeit)");
    }
}
