// Replacement (stubs/) for the upload host that MessageTalkActivity.FileUpload and
// GroupMessageActivity.ImageUpload post the form field "files" to over HTTPS. The app reaches it
// through the JVM's proxy settings (https.proxyHost, https.proxyPort), so their fixed addresses
// stay: a CONNECT to this port is passed on to its HTTPS side, whose certificate (made by keytool
// for the two upload host names) the JVM is told to trust; other requests go to its plain HTTP
// side. It stores each file and serves it back at /files/<name>.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UploadHost {
    private final Store store;
    private final HttpServer http;
    private final HttpsServer https;
    private final ServerSocket front;
    // Made once a run, for every upload host that it starts.
    private static File madeKeyStore;
    public final File keyStore = keyStore();

    private static synchronized File keyStore() throws Exception {
        if (madeKeyStore != null) return madeKeyStore;
        File file = File.createTempFile("upload-host", ".p12");
        file.delete();
        file.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
                file.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "upload", "-keyalg", "RSA",
                "-dname", "CN=upload host", "-ext", "SAN=dns:www.chatserver.example,dns:www.upload-host.example",
                "-validity", "2").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        return madeKeyStore = file;
    }

    public UploadHost(Store store, int port) throws Exception {
        this.store = store;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", this::handle);
            server.start();
        }
        front = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(this::accept, "upload host").start();
        store.uploadBase = "http://127.0.0.1:" + port();
    }

    public int port() {
        return front.getLocalPort();
    }

    public void end() throws IOException {
        front.close();
        http.stop(0);
        https.stop(0);
    }

    private void accept() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                new Thread(() -> forward(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    // Reads the request head; a CONNECT is answered and tunnelled to the HTTPS side, any other
    // request is passed on whole to the plain HTTP side.
    private void forward(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            // The last four bytes read, until they are the blank line "\r\n\r\n" that ends the head.
            for (int last = 0; last != 0x0D0A0D0A; ) {
                int b = in.read();
                if (b < 0) return;
                head.write(b);
                last = last << 8 | b;
            }
            boolean connect = head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT ");
            try (Socket server = new Socket("127.0.0.1", (connect ? https : http).getAddress().getPort())) {
                if (connect) client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                else server.getOutputStream().write(head.toByteArray());
                new Thread(() -> pipe(in, server)).start();
                pipe(server.getInputStream(), client);
            }
        } catch (IOException e) {
            // The connection ended.
        }
    }

    private static void pipe(InputStream in, Socket to) {
        try {
            in.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // One side closed.
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("GET") && path.startsWith("/files/")) {
            byte[] file = store.files.get(path.substring("/files/".length()));
            respond(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
            return;
        }
        if (exchange.getRequestMethod().equals("POST") && path.startsWith("/unicallserver/user_upload/")) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = exchange.getRequestBody().readAllBytes();
            String name = type == null ? null : storeFile(body, ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1));
            respond(exchange, name == null ? 400 : 200, (name == null ? "NO FILE" : name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        respond(exchange, 404, new byte[0]);
    }

    // Finds the part of the form named "files" and stores its bytes under its file name.
    private String storeFile(byte[] body, byte[] boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"files\"; filename=\"");
        if (part < 0) return null;
        int nameStart = part + "name=\"files\"; filename=\"".length();
        String name = text.substring(nameStart, text.indexOf('"', nameStart));
        int start = text.indexOf("\r\n\r\n", nameStart) + 4;
        int end = text.indexOf(new String(boundary, StandardCharsets.ISO_8859_1), start);
        if (start < 4 || end < 0) return null;
        store.files.put(name, Arrays.copyOfRange(body, start, end));
        return name;
    }

    private static void respond(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
