/*
 * Sends one JSON POST to a chat-completions endpoint on a background thread and passes the outcome
 * back to page JavaScript. run checks the URL and the body size, writes the body, then reads the
 * success or error stream up to a size cap. It builds a call to window.__flNativeCb with the
 * callback id, the HTTP status and the response text, and posts that call to the UI thread through
 * CallbackRunnable. Any failure, including the checks, reports status 0 with the exception message
 * as the text.
 */
package app.bridge;

import tasks.CallbackRunnable;

import android.net.Uri;

import cc.fatelens.app.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 模型 API 的 HTTPS POST。后台线程执行，响应经 window.__flNativeCb 回传。 */
public final class ChatRequestTask implements Runnable {
  public final JsBridge bridge;
  public final String url, body, apiKey, callbackId;

  public ChatRequestTask(
      JsBridge bridge, String url, String body, String apiKey, String callbackId) {
    this.bridge = bridge;
    this.url = url;
    this.body = body;
    this.apiKey = apiKey;
    this.callbackId = callbackId;
  }

  @Override
  public void run() {
    int status = 0;
    String resp;
    HttpURLConnection conn = null;
    try {
      Uri u = Uri.parse(url);
      String path = u.getPath();
      if (!"https".equalsIgnoreCase(u.getScheme())
          || u.getHost() == null
          || path == null
          || !path.endsWith("/chat/completions")) {
        throw new IllegalArgumentException("仅允许 https 的 /chat/completions 接口");
      }
      // A null body is sent as an empty payload, and the 262144-byte limit counts UTF-8 bytes, not
      // characters.
      byte[] payload = (body != null ? body : "").getBytes("UTF-8");
      if (payload.length > (256 * 1024)) throw new IllegalArgumentException("请求体过大");
      conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setRequestMethod("POST");
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(90000);
      // Redirects are not followed, so a 3xx status and its body reach the page unchanged.
      conn.setInstanceFollowRedirects(false);
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json");
      if (apiKey != null && !apiKey.isEmpty()) {
        conn.setRequestProperty("Authorization", "Bearer " + apiKey);
      }
      OutputStream os = conn.getOutputStream();
      os.write(payload);
      os.close();
      status = conn.getResponseCode();
      InputStream is =
          status >= 400 ? conn.getErrorStream() : conn.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      if (is != null) {
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) > 0) {
          out.write(buf, 0, n);
          // The check runs after each chunk is copied, so up to one 8192-byte buffer past 2 MiB
          // can be held before it throws.
          if (out.size() > (2 * 1024 * 1024)) throw new IllegalStateException("响应过大");
        }
        is.close();
      }
      resp = out.toString("UTF-8");
    } catch (Exception e) {
      // Status 0 tells the page that no usable HTTP response was obtained.
      status = 0;
      resp = String.valueOf(e.getMessage());
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
    // The leading guard makes the call do nothing when the page has not defined the callback.
    String js = "window.__flNativeCb&&window.__flNativeCb("
        + MainActivity.toJsString(callbackId)
        + ","
        + status
        + ","
        + MainActivity.toJsString(resp)
        + ")";
    bridge.activity.runOnUiThread(new CallbackRunnable(this, js, 7));
  }
}
