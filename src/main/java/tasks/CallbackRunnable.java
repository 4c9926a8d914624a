/*
 * Runs on the UI thread for the bridge. Mode 7 evaluates the text as JavaScript in the activity's
 * WebView; mode 8 offers the cached image named by the text to other apps through a share chooser.
 */
package tasks;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.bridge.ChatRequestTask;
import app.bridge.JsBridge;

import cc.fatelens.app.MainActivity;

import java.io.File;

/** UI 线程回调。mode 7 = 执行页面 JavaScript，8 = 转发缓存图片。 */
public final class CallbackRunnable implements Runnable {
  public final JsBridge bridge;
  public final String text;
  public final int mode;

  public CallbackRunnable(ChatRequestTask task, String text, int mode) {
    this(task.bridge, text, mode);
  }

  public CallbackRunnable(JsBridge bridge, String text, int mode) {
    this.bridge = bridge;
    this.text = text;
    this.mode = mode;
  }

  @Override
  public void run() {
    MainActivity activity = bridge.activity;
    switch (mode) {
      case 7:
        activity.webView.evaluateJavascript(text, null);
        break;
      case 8:
        try {
          File file = new File(new File(activity.getCacheDir(), "share"), text);
          Uri uri = FileProvider.getUriForFile(
              activity, activity.getPackageName() + ".fileprovider", file);
          Intent send = new Intent(Intent.ACTION_SEND);
          send.setType("image/png");
          send.putExtra(Intent.EXTRA_STREAM, uri);
          send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          activity.startActivity(Intent.createChooser(send, "转发图片"));
        } catch (Exception e) {
          activity.notifyResult("share", false, "转发失败：" + e.getMessage());
        }
        break;
    }
  }
}
