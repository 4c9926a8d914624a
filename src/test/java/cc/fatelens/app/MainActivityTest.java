/*
 * Runs each bridge method through MainActivity as Robolectric starts it and the flNative object it
 * registers, the page start played through its WebViewClient.
 */
package cc.fatelens.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.webkit.WebView;

import app.bridge.JsBridge;
import keystore.AndroidKeyStoreProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Six bytes that start like a PNG header; the tests only compare them byte for byte.
   */
  private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2};
  /**
   * The data URL prefix makes every image test go through the comma stripping in decodeImageData.
   */
  private static final String B64 = "data:image/png;base64," + Base64.getEncoder().encodeToString(PNG);

  private MainActivity activity;
  private WebView web;
  private JsBridge bridge;

  @Before
  public void start() {
    // The in-memory "AndroidKeyStore" provider must be registered before the bridge's first key
    // call needs SecureKeyStore.
    AndroidKeyStoreProvider.install();
    activity = Robolectric.setupActivity(MainActivity.class);
    web = activity.webView;
    bridge = (JsBridge) shadowOf(web).getJavascriptInterface("flNative");
    // pageUrl stays null until onPageStarted runs, so every bridge call would be refused. Here the
    // start of PAGE is played directly through the registered client.
    pageStarted(MainActivity.PAGE);
  }

  private void pageStarted(String url) {
    shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
  }

  /** Waits for the JavaScript evaluated in the WebView to contain part. */
  private String evaluated(String part) throws Exception {
    String js = null;
    // Polls about 5 s (500 × 10 ms). Idling the main looper runs the CallbackRunnable posted by
    // notifyResult, so work finishing on other threads still shows up. Only the last evaluated
    // script is checked.
    for (int i = 0; i < 500 && (js == null || !js.contains(part)); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
      js = shadowOf(web).getLastEvaluatedJavascript();
    }
    assertTrue(js, js != null && js.contains(part));
    return js;
  }

  private Uri pick(IntentForResult r, String name, int requestCode) {
    assertEquals(requestCode, r.requestCode);
    // A file Uri in the cache directory lets writeDocument and readDocument use a real file
    // through the ContentResolver, which the test can then read directly.
    Uri uri = Uri.fromFile(new File(activity.getCacheDir(), name));
    // Delivers the result to onActivityResult under the request code recorded for that intent.
    shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(uri));
    return uri;
  }

  @Test
  public void startLoadsBundledPageAndGatesBridge() {
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertEquals(MainActivity.PAGE, shadowOf(web).getLastLoadedUrl());
    assertEquals("1.0", bridge.version());
    assertTrue(bridge.keySet("sk-1"));
    // Once any other URL starts loading, the same bridge refuses everything: keySet gives false
    // and the getters give "".
    pageStarted("https://example.com/");
    assertFalse(bridge.keySet("sk-2"));
    assertEquals("", bridge.keyGet());
    assertEquals("", bridge.version());
  }

  @Test
  public void modelKeyIsKeptEncryptedDeletedAndDroppedWhenUnreadable() {
    assertTrue(bridge.keySet("sk-密钥"));
    assertTrue(bridge.keyAvailable());
    assertEquals("sk-密钥", bridge.keyGet());
    // An empty key is accepted and clears the stored key.
    assertTrue(bridge.keySet(""));
    assertEquals("", bridge.keyGet());
    android.content.SharedPreferences prefs =
        activity.getSharedPreferences("fatelens_secure", Context.MODE_PRIVATE);
    // Overwriting the stored entry with a value the keystore key cannot decrypt checks that keyGet
    // gives "" and also deletes the unreadable entry.
    prefs.edit().putString("ai_key", "DAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA").commit();
    assertEquals("", bridge.keyGet());
    assertFalse(prefs.contains("ai_key"));
  }

  @Test
  public void chatPostRepliesThroughCallback() throws Exception {
    // One self-signed localhost certificate is both held by the server and trusted by the default
    // HttpsURLConnection factory. That setting is process-wide.
    HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
        .addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
    try (MockWebServer server = new MockWebServer()) {
      server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build()
          .sslSocketFactory(), false);
      server.enqueue(new MockResponse().setBody("pong"));
      server.start();
      String url = "https://localhost:" + server.getPort() + "/v1/chat/completions";
      bridge.chatPost("c1", url, "sk-1", "{\"q\":1}");
      // The page callback gets the request id, the HTTP status and the response body.
      evaluated("__flNativeCb(\"c1\",200,\"pong\")");
      RecordedRequest request = server.takeRequest();
      assertEquals("Bearer sk-1", request.getHeader("Authorization"));
      assertEquals("{\"q\":1}", request.getBody().readUtf8());

      // Neither an id with a space nor a plain-http URL may reach the server. Only c2's refusal,
      // status 0, is awaited.
      bridge.chatPost("bad id", url, "sk-1", "{}");
      bridge.chatPost("c2", "http://localhost/v1/chat/completions", "", "{}");
      evaluated("__flNativeCb(\"c2\",0,\"仅允许 https");
      // The pause gives any stray request time to arrive before the count is checked.
      Thread.sleep(300);
      assertEquals(1, server.getRequestCount());
    }
  }

  @Test
  public void saveTextWritesPickedDocument() throws Exception {
    bridge.saveText("a.txt", "你好");
    IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, r.intent.getAction());
    assertEquals("text/plain", r.intent.getType());
    assertEquals("a.txt", r.intent.getStringExtra(Intent.EXTRA_TITLE));
    Uri uri = pick(r, "a.txt", 4101);
    evaluated("(\"saveText\",true,");
    assertEquals("你好", new String(Files.readAllBytes(new File(uri.getPath()).toPath()), UTF_8));
  }

  @Test
  public void openTextSendsFileTextToPage() throws Exception {
    Files.write(new File(activity.getCacheDir(), "b.txt").toPath(), "读我".getBytes(UTF_8));
    bridge.openText();
    IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, r.intent.getAction());
    assertEquals("text/*", r.intent.getType());
    pick(r, "b.txt", 4102);
    evaluated("(\"openText\",true,\"读我\")");
  }

  @Test
  public void saveImageToMediaStore() throws Exception {
    bridge.saveImage(B64, "p.png");
    // On the default SDK, saveImage writes through MediaStore with no picker. The row is inserted
    // with IS_PENDING 1 and updated to 0 once the bytes are written.
    evaluated("(\"save\",true,\"已保存到相册\")");
    ContentValues row = shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
        .getContentValues();
    assertEquals("p.png", row.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
    assertEquals("Pictures/FateLens", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
    assertEquals(1, (int) row.getAsInteger(MediaStore.Images.Media.IS_PENDING));
    assertEquals(0, (int) shadowOf(activity.getContentResolver()).getUpdateStatements().get(0)
        .getContentValues().getAsInteger(MediaStore.Images.Media.IS_PENDING));
    try (InputStream in = activity.getContentResolver()
        .openInputStream(Uri.parse("content://media/external/images/media/1"))) {
      assertArrayEquals(PNG, in.readAllBytes());
    }

    // Data that does not decode is refused before anything is written.
    bridge.saveImage("not base64!", "q.png");
    evaluated("(\"save\",false,\"保存失败：图片数据有误\")");
  }

  @Test
  public void saveImageBelowQWritesPickedDocument() throws Exception {
    // SDK_INT is forced only around the call, so the branch is chosen inside saveImage. The
    // finally block sets it back for the following steps and tests.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    try {
      bridge.saveImage(B64, "p.png");
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }
    IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals("image/png", r.intent.getType());
    Uri uri = pick(r, "p.png", 4103);
    evaluated("(\"save\",true,");
    assertArrayEquals(PNG, Files.readAllBytes(new File(uri.getPath()).toPath()));
    // onActivityResult clears the pending bytes once they are handed to writeDocument.
    assertEquals(null, activity.pendingImageData);
  }

  @Test
  public void shareImageOffersFileProviderStream() throws Exception {
    bridge.shareImage(B64, "s.png");
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("image/png", send.getType());
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
    // The authority is the package name plus ".fileprovider", as CallbackRunnable builds it.
    assertEquals("cc.fatelens.app.fileprovider", stream.getAuthority());
    try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
      assertArrayEquals(PNG, in.readAllBytes());
    }
  }

  @Test
  public void secureScreenSetsAndClearsFlag() {
    bridge.setSecureScreen(true);
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    bridge.setSecureScreen(false);
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
  }

  @Test
  public void googleSignInSendsAccountNameOrCancel() throws Exception {
    bridge.googleSignIn();
    IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(4104, r.requestCode);
    // newChooseAccountIntent carries the allowed types in this extra.
    assertArrayEquals(new String[] {"com.google"}, r.intent.getStringArrayExtra("allowableAccountTypes"));
    shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK,
        new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@gmail.com"));
    evaluated("(\"googleSignIn\",true,\"me@gmail.com\")");
    // A cancel with no data makes ok false, so the page gets false with the cancel text.
    shadowOf(activity).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
    evaluated("(\"googleSignIn\",false,");
  }

  @Test
  public void exitFinishesActivity() {
    bridge.exit();
    // exit finishes the activity through BridgeActionTask action 1.
    assertTrue(activity.isFinishing());
  }
}
