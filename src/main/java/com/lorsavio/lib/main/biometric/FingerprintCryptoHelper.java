package com.lorsavio.lib.main.biometric;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import androidx.annotation.RequiresApi;

import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Keeps an AES key in the Android Keystore under a fixed alias. The key can be used only after
 * user authentication, and it backs a fingerprint CryptoObject.
 */
@RequiresApi(Build.VERSION_CODES.M)
class FingerprintCryptoHelper {

    private final KeyStore keyStore;
    private Key key;

    FingerprintCryptoHelper() throws Exception {
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android Keystore must be loaded, with null parameters, before any entry is read.
        keyStore.load(null);
    }

    /**
     * Creates an initialized, encryptor-mode cypher that can be passed to a {@link android.hardware.fingerprint.FingerprintManager.CryptoObject}.
     *
     * @return Cipher initialized, encryptor-mode cypher.
     * @throws Exception Thrown if anything goes wrong creating the cypher.
     */
    private Cipher getCipher(boolean allowRecursion) throws Exception {
        Key key = getOrCreateKey();

        Cipher cipher;

        // This transformation must match the CBC block mode and PKCS7 padding the key was created
        // with, or init fails.
        cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

        try {
            cipher.init(Cipher.ENCRYPT_MODE, key);

            // Make sure the parameters can be retrieved.
            cipher.getParameters();
        } catch (KeyPermanentlyInvalidatedException e) {
            // The key becomes permanently invalidated, for example after new fingerprints are
            // enrolled. Its entry is deleted so a fresh key can be generated.
            keyStore.deleteEntry("com.lorsavio.lib.main.biometric.CryptoObjectHelper");
            this.key = null;
            // Retries at most once; a second invalidation is rethrown.
            if (allowRecursion) {
                return getCipher(false);
            } else {
                throw new Exception("Could not create the cipher for fingerprint authentication.", e);
            }
        }
        return cipher;
    }

    /**
     * Creates new secret key that requires user authentication.
     *
     * @return SecretKey which can be used to create cyphers.
     * @throws Exception Thrown if something goes wrong.
     */
    private SecretKey createKey() throws Exception {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The alias must match the one used in getOrCreateKey and getCipher.
        keyGenerator.init(new KeyGenParameterSpec.Builder(
                "com.lorsavio.lib.main.biometric.CryptoObjectHelper",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setUserAuthenticationRequired(true)
                .build());

        // Generate new key
        return keyGenerator.generateKey();
    }

    /**
     * Get existing key or create, if it does not yet exist.
     *
     * @return Key that can be used to create ciphers.
     * @throws Exception Thrown if the key could not be created.
     */
    private Key getOrCreateKey() throws Exception {
        // The key is cached for the life of this helper. A stored entry is reused across launches
        // instead of regenerated.
        if (key != null) {
            return key;
        }

        if (keyStore.isKeyEntry("com.lorsavio.lib.main.biometric.CryptoObjectHelper")) {
            key = keyStore.getKey("com.lorsavio.lib.main.biometric.CryptoObjectHelper", null);
        } else {
            key = createKey();
        }

        return key;
    }

    /**
     * Creates a {@link android.hardware.fingerprint.FingerprintManager.CryptoObject} that can be used with a finger print reader.
     *
     * @return FingerprintManager.CryptoObject that can be used with a finger print reader.
     */
    FingerprintManager.CryptoObject createCryptoObject() throws Exception {
        Cipher cipher = getCipher(true);
        return new FingerprintManager.CryptoObject(cipher);
    }
}
