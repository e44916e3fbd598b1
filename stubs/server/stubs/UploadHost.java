// Replacement (stubs/) for the upload host that MessageTalkActivity.FileUpload and
// GroupMessageActivity.ImageUpload post the form field "files" to. The app reaches it through the
// JVM's proxy settings (http.proxyHost, http.proxyPort), so their fixed addresses stay. It stores
// each file and serves it back at /files/<name>.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class UploadHost {
    private final Store store;
    private final HttpServer http;

    public UploadHost(Store store, int port) throws IOException {
        this.store = store;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        store.uploadBase = "http://127.0.0.1:" + port();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void end() {
        http.stop(0);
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
