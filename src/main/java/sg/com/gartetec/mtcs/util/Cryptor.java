/*
 * One lazily built instance holds the AES key; encrypt turns UTF-8 text into Base64 ciphertext,
 * decrypt reverses it, and null passes through both unchanged. Each call makes a fresh Cipher, so
 * calls share no cipher state.
 */
package sg.com.gartetec.mtcs.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible, deterministic encryption of short strings (AES in ECB mode, Base64 text), so that an
 * encrypted value can be compared in SQL and sent to the server.
 */
public class Cryptor {
    private static final byte[] KEY = "mtcs-time-card-k".getBytes(StandardCharsets.UTF_8);

    private static Cryptor cryptor;

    private final SecretKeySpec keySpec = new SecretKeySpec(KEY, "AES");

    public static Cryptor getInstance() {
        if (cryptor == null) {
            cryptor = new Cryptor();
        }
        return cryptor;
    }

    public String encrypt(String plain) {
        if (plain == null) {
            return null;
        }
        // PKCS5 padding fills whole 16-byte blocks: a 5-byte string becomes 16 bytes and 24 Base64
        // characters, and a 16-byte string becomes 32 bytes and 44 characters.
        byte[] encrypted = run(Cipher.ENCRYPT_MODE, plain.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public String decrypt(String encrypted) {
        if (encrypted == null) {
            return null;
        }
        return new String(run(Cipher.DECRYPT_MODE, Base64.decode(encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    private byte[] run(int mode, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, keySpec);
            return cipher.doFinal(input);
        } catch (Exception e) {
            // Text that encrypt did not produce usually fails in doFinal and is rethrown here
            // unchecked; bad Base64 throws earlier, from Base64.decode.
            throw new IllegalStateException(e);
        }
    }
}
