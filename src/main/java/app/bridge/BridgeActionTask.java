/*
 * UI-thread actions of the bridge, chosen by number: 0 starts the Google account chooser
 * (request 4104), 1 finishes the activity, 2 starts an open-document picker for text (request
 * 4102). The activity reports the chooser and picker results.
 */
package app.bridge;

import android.accounts.AccountManager;
import android.content.Intent;

/** 桥接动作。0 = Google 登录，1 = 退出，2 = 打开文本。 */
public final class BridgeActionTask implements Runnable {
  public final JsBridge bridge;
  public final int action;

  public BridgeActionTask(JsBridge bridge, int action) {
    this.bridge = bridge;
    this.action = action;
  }

  @Override
  public void run() {
    switch (action) {
      case 0:
        bridge.activity.startActivityForResult(AccountManager.newChooseAccountIntent(
            null, null, new String[] {"com.google"}, null, null, null, null), 4104);
        break;
      case 1:
        bridge.activity.finish();
        break;
      case 2:
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("text/*");
        bridge.activity.startActivityForResult(i, 4102);
        break;
    }
  }
}
