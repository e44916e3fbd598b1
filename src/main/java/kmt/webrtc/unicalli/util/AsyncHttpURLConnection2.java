/*
 * Each send starts a new thread that performs the whole request and then calls back on that worker
 * thread, not on the caller's. The object holds one fixed request, so calling send again repeats
 * it on another thread. The response body is read fully and handed back as one string.
 */
package kmt.webrtc.unicalli.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends one HTTP request off the calling thread. A reply other than 200 is reported as an error.
 */
public class AsyncHttpURLConnection2 {
  /**
   * Used for both the connect timeout and the read timeout.
   */
  private static final int HTTP_TIMEOUT_MS = 8000;
  private final String method;
  private final String url;
  private final String message;
  private final AsyncHttpEvents events;

  /**
   * Http requests callbacks.
   */
  public interface AsyncHttpEvents {
    void onHttpError(String errorMessage);
    void onHttpComplete(String response);
  }

  public AsyncHttpURLConnection2(String method, String url, String message, AsyncHttpEvents events) {
    this.method = method;
    this.url = url;
    this.message = message;
    this.events = events;
  }

  public void send() {
    new Thread(this::sendHttpMessage).start();
  }

  private void sendHttpMessage() {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      // A null message becomes an empty body.
      byte[] postData = message == null ? new byte[0] : message.getBytes(StandardCharsets.UTF_8);
      connection.setRequestMethod(method);
      connection.setUseCaches(false);
      connection.setConnectTimeout(HTTP_TIMEOUT_MS);
      connection.setReadTimeout(HTTP_TIMEOUT_MS);
      // Only POST writes a body; other methods send no message.
      if ("POST".equals(method)) {
        connection.setDoOutput(true);
        // Fixed-length streaming sends a Content-Length and does not buffer the body.
        connection.setFixedLengthStreamingMode(postData.length);
        connection.setRequestProperty("content-type", "text/plain; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
          out.write(postData);
        }
      }
      int responseCode = connection.getResponseCode();
      // Only 200 is success; 201 or 204 also go to onHttpError.
      if (responseCode != HttpURLConnection.HTTP_OK) {
        events.onHttpError("Non-200 response to " + method + " to URL: " + url + " : " + responseCode);
        connection.disconnect();
        return;
      }
      String response;
      try (InputStream in = connection.getInputStream()) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
          body.write(buffer, 0, n);
        }
        // Decoded once from all the bytes, so a UTF-8 character split across two 4096-byte reads
        // stays whole.
        response = body.toString(StandardCharsets.UTF_8.name());
      }
      connection.disconnect();
      events.onHttpComplete(response);
    } catch (IOException e) {
      // Malformed URLs, unknown methods, timeouts and refused connections all throw IOExceptions
      // and end here.
      events.onHttpError("HTTP " + method + " to " + url + " error: " + e.getMessage());
    }
  }
}
