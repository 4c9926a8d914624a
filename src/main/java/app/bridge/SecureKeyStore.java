/*
 * The AES-256 key that encrypts the model key, kept in the device keystore ("AndroidKeyStore") and
 * created there on first use for AES/GCM/NoPadding.
 */
package app.bridge;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/** 设备密钥库中的 AES 密钥。 */
public final class SecureKeyStore {
  private static final String ALIAS = "fatelens_ai_key";

  private SecureKeyStore() {}

  public static synchronized SecretKey getKey() throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    SecretKey key = (SecretKey) ks.getKey(ALIAS, null);
    if (key != null) {
      return key;
    }
    KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    gen.init(new KeyGenParameterSpec.Builder(
            ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .build());
    return gen.generateKey();
  }
}
