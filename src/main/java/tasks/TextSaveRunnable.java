/*
 * Starts a create-document picker for a text file. The activity keeps the text and writes it into
 * the picked document when the picker returns (request 4101).
 */
package tasks;

import android.content.Intent;

import app.bridge.JsBridge;

/** 保存文字：打开 SAF 创建文档。 */
public final class TextSaveRunnable implements Runnable {
  public final JsBridge bridge;
  public final String content, fileName;

  public TextSaveRunnable(JsBridge bridge, String content, String fileName) {
    this.bridge = bridge;
    this.content = content;
    this.fileName = fileName;
  }

  @Override
  public void run() {
    bridge.activity.pendingText = content;
    Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    i.addCategory(Intent.CATEGORY_OPENABLE);
    i.setType("text/plain");
    i.putExtra(Intent.EXTRA_TITLE, fileName);
    bridge.activity.startActivityForResult(i, 4101);
  }
}
