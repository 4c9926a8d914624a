/*
 * Sets or clears FLAG_SECURE on the activity's window, which keeps the screen out of screenshots
 * and recordings.
 */
package app.bridge;

import android.view.WindowManager;

/** 防截屏开关。 */
public final class SecureScreenTask implements Runnable {
  public final JsBridge bridge;
  public final boolean secure;

  public SecureScreenTask(JsBridge bridge, boolean secure) {
    this.bridge = bridge;
    this.secure = secure;
  }

  @Override
  public void run() {
    if (secure) {
      bridge.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    } else {
      bridge.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
  }
}
