/*
 * The app's one activity: a WebView showing the bundled page, with JsBridge registered as flNative.
 * The bridge answers only while the WebView shows that page, as noted at each page start. Replies
 * reach the page through window.__flNativeResult; picker and account chooser results come back in
 * onActivityResult.
 */
package cc.fatelens.app;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.bridge.JsBridge;
import tasks.CallbackRunnable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** 主界面：加载内置页面的 WebView。 */
public class MainActivity extends Activity {
  public static final String PAGE = "file:///android_asset/index.html";

  public WebView webView;
  public JsBridge bridge;
  /** 等待写入用户所选文档的图片 / 文字。 */
  public byte[] pendingImageData;
  public String pendingText;
  /**
   * Written on the UI thread by onPageStarted and read by bridge calls, which WebView runs on its
   * own JavaScript thread; volatile lets those calls see the latest page start. It stays null
   * until the first page start.
   */
  private volatile String pageUrl;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Records every page start, including navigations away from PAGE, so isBridgeAllowed
        // always judges the page now loading.
        pageUrl = url;
      }
    });
    bridge = new JsBridge(this);
    // The interface is added before loadUrl so flNative exists on the first load.
    webView.addJavascriptInterface(bridge, "flNative");
    setContentView(webView);
    webView.loadUrl(PAGE);
  }

  /** 仅内置页面可调用桥接。 */
  public boolean isBridgeAllowed() {
    // An exact string match: null before any page start, or any other URL, gives false.
    return PAGE.equals(pageUrl);
  }

  /** 经 window.__flNativeResult 通知页面，可在任意线程调用。 */
  public void notifyResult(String kind, boolean ok, String message) {
    // The && guard skips the call when the page has not defined the callback. Each string is
    // quoted through JSONObject.quote, so quotes, backslashes and control characters in a message
    // cannot break the script.
    String js = "window.__flNativeResult&&window.__flNativeResult("
        + toJsString(kind) + "," + ok + "," + toJsString(message) + ")";
    runOnUiThread(new CallbackRunnable(bridge, js, 7));
  }

  public static String toJsString(String s) {
    return JSONObject.quote(s);
  }

  /** Base64 图片数据，可带 data:...;base64, 前缀；为空或无效时返回 null。 */
  public static byte[] decodeImageData(String b64) {
    if (b64 == null) {
      return null;
    }
    try {
      // A data URL such as "data:image/png;base64,iVBO…" loses everything up to the first comma.
      // Plain Base64 has no comma, so indexOf gives -1 and substring(0) keeps the whole string.
      // Malformed input throws IllegalArgumentException, and decoded empty data also gives null.
      byte[] data = Base64.decode(b64.substring(b64.indexOf(',') + 1), Base64.DEFAULT);
      return data.length == 0 ? null : data;
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /** 去掉路径分隔符与保留字符；为空时用默认名。 */
  public static String sanitizeFileName(String name) {
    // Backslash, slash, colon, * ? " < > | and control characters become underscores before
    // trimming. For example, "a/b:c.png" becomes "a_b_c.png", and "   " falls back to the default
    // name.
    String n = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
    return n.isEmpty() ? "fatelens.png" : n;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A cancelled picker or chooser gives a null uri (or no account name), and each branch reports
    // it as a failure.
    boolean ok = resultCode == RESULT_OK && data != null;
    Uri uri = ok ? data.getData() : null;
    switch (requestCode) {
      case 4101:
        // The pending value is cleared before writing, so a later result for the same request
        // cannot reuse stale content.
        String text = pendingText;
        pendingText = null;
        writeDocument("saveText", uri, text == null ? null : text.getBytes(StandardCharsets.UTF_8));
        break;
      case 4102:
        readDocument(uri);
        break;
      case 4103:
        byte[] image = pendingImageData;
        pendingImageData = null;
        writeDocument("save", uri, image);
        break;
      case 4104:
        String name = ok ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
        notifyResult("googleSignIn", name != null, name != null ? name : "已取消登录");
        break;
    }
  }

  private void writeDocument(String kind, Uri uri, byte[] bytes) {
    if (uri == null || bytes == null) {
      notifyResult(kind, false, "已取消");
      return;
    }
    try (OutputStream os = getContentResolver().openOutputStream(uri)) {
      os.write(bytes);
    } catch (Exception e) {
      notifyResult(kind, false, "保存失败：" + e.getMessage());
      return;
    }
    // Success is sent only after try-with-resources has closed the stream, so a failure while
    // closing is reported as "保存失败" instead.
    notifyResult(kind, true, "已保存");
  }

  private void readDocument(Uri uri) {
    if (uri == null) {
      notifyResult("openText", false, "已取消");
      return;
    }
    try (InputStream is = getContentResolver().openInputStream(uri)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int n;
      // read returns -1 at end of stream. The whole document is collected in memory and then
      // decoded as UTF-8 into one message.
      while ((n = is.read(buf)) > 0) {
        out.write(buf, 0, n);
      }
      notifyResult("openText", true, out.toString("UTF-8"));
    } catch (Exception e) {
      notifyResult("openText", false, "打开失败：" + e.getMessage());
    }
  }
}
