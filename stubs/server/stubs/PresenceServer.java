// Replacement (stubs/) for the presence server that OpenService keeps one connection to, one
// '|'-terminated message a line. It knows each user by the ID of its IDin or Login line (and the
// nickname of IDin), forgets it on Logout, passes "Call|callee|kind|" on to the callee as
// "Ring|caller|kind|" (at once, or when the callee comes in), and "connected|id|" clears the ring
// pending for id.
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PresenceServer {
    private final Store store;
    private final ServerSocket server;
    private final Map<String, PrintWriter> online = new ConcurrentHashMap<>();
    public final Map<String, String> pendingRings = new ConcurrentHashMap<>();
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();

    public PresenceServer(Store store, int port) throws IOException {
        this.store = store;
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(this::accept, "presence").start();
    }

    public String address() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    public boolean isOnline(String id) {
        return online.containsKey(id);
    }

    public void end() throws IOException {
        server.close();
        for (Socket socket : sockets) socket.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                sockets.add(socket);
                new Thread(() -> serve(socket)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        String id = null;
        PrintWriter out = null;
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.split("\\|", -1);
                if (f.length < 3) continue;
                switch (f[0]) {
                    case "IDin":
                    case "Login":
                        id = f[1];
                        if (f[0].equals("IDin")) store.nicknames.put(id, f[2]);
                        else tokens.put(id, f[2]);
                        online.put(id, out);
                        if (pendingRings.containsKey(id)) out.println(pendingRings.get(id));
                        break;
                    case "Logout":
                        online.remove(f[1]);
                        break;
                    case "Call":
                        if (id == null) break;
                        String ring = "Ring|" + id + "|" + f[2] + "|";
                        pendingRings.put(f[1], ring);
                        PrintWriter callee = online.get(f[1]);
                        if (callee != null) callee.println(ring);
                        break;
                    case "connected":
                        pendingRings.remove(f[1]);
                        break;
                }
            }
        } catch (IOException e) {
            // The user's connection ended.
        }
        if (id != null) online.remove(id, out);
    }
}
