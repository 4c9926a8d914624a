/*
 * Exposes methods to page JavaScript. Every entry point first checks activity.isBridgeAllowed and,
 * when access is denied, returns quietly with nothing, false or an empty string. Work that touches
 * the UI or starts activities is posted with runOnUiThread, while network calls and MediaStore
 * saves run on new threads; results reach the page through notifyResult or callback runnables. The
 * model key lives in the private preferences file fatelens_secure under ai_key as Base64 of
 * AES-GCM ciphertext prefixed by the IV length and the IV, and reads and writes synchronize on
 * SecureKeyStore.class so they cannot interleave.
 */
package app.bridge;

import tasks.CallbackRunnable;
import tasks.TextSaveRunnable;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import cc.fatelens.app.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/** 挂载到 WebView 的 JavaScript 接口。 */
public final class JsBridge {
  /**
   * Every task this bridge creates reaches the UI thread, preferences and result reporting through
   * this activity.
   */
  public final MainActivity activity;

  public JsBridge(MainActivity activity) {
    this.activity = activity;
  }

  /** 保存文字。 */
  @JavascriptInterface
  public void saveText(String fileName, String content) {
    if (!activity.isBridgeAllowed()) {
      return;
    }
    // A null content or one longer than 4194304 characters (counted as chars, not bytes) is
    // dropped without notifying the page.
    if (content == null || content.length() > (4 * 1024 * 1024)) {// >4MB 不写，拒绝
      return;
    }
    activity.runOnUiThread(new TextSaveRunnable(this, content, fileName));
  }

  /** 图片保存到 相册/系统文件夹。参数：（图片数据, 文件名）。 */
  @JavascriptInterface
  public void saveImage(String b64, String fileName) {
    if (!activity.isBridgeAllowed()) {
      return;
    }
    byte[] data = MainActivity.decodeImageData(b64);
    if (data == null) {
      activity.notifyResult("save", false, "保存失败：图片数据有误");
      return;
    }
    fileName = MainActivity.sanitizeFileName(fileName);
    // From Android Q onward the MediaStore write runs on a worker thread; older versions take the
    // picker path on the UI thread because that path starts an activity.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      new Thread(new SaveImageTask(this, fileName, data)).start();
    } else {
      activity.runOnUiThread(new SaveImageTask(this, data, fileName));
    }
  }

  /** 图片转发给其它应用。先写入缓存目录，并清理一小时前的旧文件。 */
  @JavascriptInterface
  public void shareImage(String b64, String fileName) {
    if (!activity.isBridgeAllowed()) {
      return;
    }
    byte[] data = MainActivity.decodeImageData(b64);
    if (data == null) {
      activity.notifyResult("share", false, "转发失败：图片数据有误");
      return;
    }
    fileName = MainActivity.sanitizeFileName(fileName);
    try {
      File dir = new File(activity.getCacheDir(), "share");
      if (!dir.isDirectory() && !dir.mkdirs()) {
        throw new IOException("无法写入缓存");
      }
      File[] olds = dir.listFiles();
      if (olds != null) {
        for (File f : olds) {
          // Entries last modified more than 3600000 ms ago are deleted before the new file is
          // written; a failed delete is ignored.
          if (System.currentTimeMillis() - f.lastModified() > 60 * 60 * 1000) {
            f.delete();
          }
        }
      }
      // A file with the same sanitized name in the share folder is overwritten.
      try (FileOutputStream os = new FileOutputStream(new File(dir, fileName))) {
        os.write(data);
      }
    } catch (Exception e) {
      activity.notifyResult("share", false, "转发失败：" + e.getMessage());
      return;
    }
    // Failures are reported through notifyResult above; only success reaches this point, and the
    // file name is passed on to CallbackRunnable.
    activity.runOnUiThread(new CallbackRunnable(this, fileName, 8));
  }

  /** 启用/关闭防截屏。 */
  @JavascriptInterface
  public void setSecureScreen(boolean secure) {
    if (!activity.isBridgeAllowed()) {
      return;
    }
    activity.runOnUiThread(new SecureScreenTask(this, secure));
  }

  /** 打开文本。 */
  @JavascriptInterface
  public void openText() {
    if (!activity.isBridgeAllowed()) {
      return;
    }
    activity.runOnUiThread(new BridgeActionTask(this, 2));
  }

  /** 启动 Google 登录。 */
  @JavascriptInterface
  public void googleSignIn() {
    if (!activity.isBridgeAllowed()) {
      return;
    }
    activity.runOnUiThread(new BridgeActionTask(this, 0));
  }

  /** 退出应用。 */
  @JavascriptInterface
  public void exit() {
    if (!activity.isBridgeAllowed()) {
      return;
    }
    activity.runOnUiThread(new BridgeActionTask(this, 1));
  }

  /** 加密密钥是否可用。 */
  @JavascriptInterface
  public boolean keyAvailable() {
    if (!activity.isBridgeAllowed()) {
      return false;
    }
    try {
      // An exception from getKey is reported as false, the same as a missing key.
      return SecureKeyStore.getKey() != null;
    } catch (Exception e) {
      return false;
    }
  }

  /** 取出安全存储中的模型 Key。解密失败时清除已存数据并返回空串。 */
  @JavascriptInterface
  public String keyGet() {
    if (!activity.isBridgeAllowed()) {
      return "";
    }
    String result;
    synchronized (SecureKeyStore.class) {
      String stored = activity.getApplicationContext()
          .getSharedPreferences("fatelens_secure", Context.MODE_PRIVATE)
          .getString("ai_key", null);
      if (stored == null) {
        result = "";
      } else {
        try {
          // 存储格式：[IV 长度][IV][密文]
          byte[] blob = Base64.decode(stored, Base64.NO_WRAP);
          // The IV length is read as an unsigned byte. With a 12-byte IV, byte 0 holds 12, bytes 1
          // to 12 hold the IV, and the ciphertext plus its 128-bit tag starts at index 13.
          int ivLength = blob[0] & 0xff;
          Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
          cipher.init(Cipher.DECRYPT_MODE, SecureKeyStore.getKey(), new GCMParameterSpec(128, blob, 1, ivLength));
          byte[] plain = cipher.doFinal(blob, ivLength + 1, blob.length - 1 - ivLength);
          result = new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
          // Any decryption failure, such as a changed key or corrupted data, removes the stored
          // value, so later reads return "" directly instead of failing again.
          activity.getApplicationContext()
              .getSharedPreferences("fatelens_secure", Context.MODE_PRIVATE)
              .edit()
              .remove("ai_key")
              .apply();
          result = "";
        }
      }
    }
    return result;
  }

  /** 写入安全存储中的模型 Key，返回是否成功。空串表示删除。 */
  @JavascriptInterface
  public boolean keySet(String value) {
    if (!activity.isBridgeAllowed()) {
      return false;
    }
    boolean saved = false;
    // A null value is treated like an empty string, which means deletion.
    if (value == null) {
      value = "";
    }
    synchronized (SecureKeyStore.class) {
      // Any exception from the cipher or from storage is swallowed here, so the method returns
      // false and the previous value is left in place.
      try {
        if (value.isEmpty()) {
          saved = activity.getApplicationContext()
              .getSharedPreferences("fatelens_secure", Context.MODE_PRIVATE)
              .edit()
              .remove("ai_key")
              .commit();
        } else if (value.length() <= 4096) {
          Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
          // The cipher generates a fresh IV for each encryption; it is read back with getIV and
          // stored next to the ciphertext.
          cipher.init(Cipher.ENCRYPT_MODE, SecureKeyStore.getKey());
          byte[] iv = cipher.getIV();
          byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
          // 存储格式：[IV 长度][IV][密文]
          byte[] blob = new byte[iv.length + 1 + encrypted.length];
          // The length fits in one byte because keyGet reads it back with & 0xff, which allows up
          // to 255.
          blob[0] = (byte) iv.length;
          System.arraycopy(iv, 0, blob, 1, iv.length);
          System.arraycopy(encrypted, 0, blob, iv.length + 1, encrypted.length);
          // commit writes synchronously, so the returned flag shows whether the value actually
          // reached storage.
          saved = activity.getApplicationContext()
              .getSharedPreferences("fatelens_secure", Context.MODE_PRIVATE)
              .edit()
              .putString("ai_key", Base64.encodeToString(blob, Base64.NO_WRAP))
              .commit();
        }
      } catch (Exception e) {
      }
    }
    return saved;
  }

  /** 返回应用版本名。 */
  @JavascriptInterface
  public String version() {
    if (!activity.isBridgeAllowed()) {
      return "";
    }
    try {
      // Any lookup failure returns an empty string.
      return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * 模型 API 的 HTTPS POST。约束：仅 https + /chat/completions 接口；请求体 ≤256KB；不跟随重定向；响应逐块读 ≤2MB。
   */
  @JavascriptInterface
  public void chatPost(String callbackId, String url, String apiKey, String body) {
    if (!activity.isBridgeAllowed()) {
      return;
    }
    // The callbackId must be 1 to 40 letters, digits or underscores; any other id is dropped, and
    // the page gets no reply.
    if (callbackId == null || !callbackId.matches("[A-Za-z0-9_]{1,40}")) {
      return;
    }
    // url, apiKey and body are not checked here; ChatRequestTask checks them and reports failures
    // through the callback.
    new Thread(new ChatRequestTask(this, url, body, apiKey, callbackId)).start();
  }
}
