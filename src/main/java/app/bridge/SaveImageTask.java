/*
 * Writes PNG bytes either directly into the shared image collection or into a document the user
 * picks, chosen by mode. The two constructors differ only in argument order: (bridge, fileName,
 * data) sets mode 0 and (bridge, data, fileName) sets mode 1. Mode 1 hands the bytes to the
 * activity through pendingImageData and launches a create-document picker, so the actual write
 * depends on the activity's result handling. Mode 0 inserts a MediaStore row, writes the bytes,
 * publishes the row and reports through notifyResult.
 */
package app.bridge;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import cc.fatelens.app.MainActivity;

import java.io.IOException;
import java.io.OutputStream;

/** 保存图片到 相册/系统文件夹。mode 0 = MediaStore（Android 10+），1 = SAF 创建文档（Android 10 以下）。 */
public final class SaveImageTask implements Runnable {
  /**
   * Only 1 selects the picker branch; every other value falls through to the MediaStore branch.
   */
  public final int mode;
  public final JsBridge bridge;
  public final String fileName;
  public final byte[] data;

  public SaveImageTask(JsBridge bridge, String fileName, byte[] data) {
    this.mode = 0;
    this.bridge = bridge;
    this.fileName = fileName;
    this.data = data;
  }

  public SaveImageTask(JsBridge bridge, byte[] data, String fileName) {
    this.mode = 1;
    this.bridge = bridge;
    this.data = data;
    this.fileName = fileName;
  }

  @Override
  public void run() {
    switch (mode) {
      case 1:
        // Set before launching so the activity has bytes ready when the picker returns; it is
        // cleared again if no activity can handle the intent.
        bridge.activity.pendingImageData = data;
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/png");
        i.putExtra(Intent.EXTRA_TITLE, fileName);
        try {
          bridge.activity.startActivityForResult(i, 4103);
        } catch (Exception e) {
          bridge.activity.pendingImageData = null;
          bridge.activity.notifyResult("save", false, "这台设备没有可用的文件管理器");
        }
        break;
      default:
        ContentResolver resolver = bridge.activity.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        cv.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/FateLens");
        // IS_PENDING 1 keeps the new entry hidden from other apps until the bytes are written and
        // the flag is reset to 0 below.
        cv.put(MediaStore.Images.Media.IS_PENDING, 1);
        Uri uri = null;
        try {
          uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
          if (uri == null) throw new IOException("无法写入相册");
          try (OutputStream os = resolver.openOutputStream(uri)) {
            if (os == null) throw new IOException("无法写入相册");
            os.write(data);
          }
          // A fresh ContentValues is used so that the update touches only IS_PENDING and leaves
          // name, type and path alone.
          cv = new ContentValues();
          cv.put(MediaStore.Images.Media.IS_PENDING, 0);
          resolver.update(uri, cv, null, null);
          bridge.activity.notifyResult("save", true, "已保存到相册");
        } catch (Exception e) {
          // After a failed write the inserted row is deleted, so no empty or partial image stays
          // in the collection; errors from this cleanup are ignored so the original failure is
          // still reported.
          if (uri != null) {
            try {
              resolver.delete(uri, null, null);
            } catch (Exception ignore) {
            }
          }
          bridge.activity.notifyResult("save", false, "保存失败：" + e.getMessage());
        }
        break;
    }
  }
}
