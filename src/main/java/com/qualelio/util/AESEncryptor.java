/*
 * Encrypts strings with AES in CBC mode under a key derived from a password by PBKDF2 with
 * HMAC-SHA1, using a fresh random salt and IV on each call. encrypt returns base64 salt, IV and
 * ciphertext joined by "]"; decrypt splits that string, derives the key again from the same
 * password and the stored salt, and decrypts. Every call derives its key anew, so each one runs
 * the full iteration count.
 */
package com.qualelio.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncryptor {
    /**
     * Salt size in bytes.
     */
    private static final int PKCS5_SALT_LENGTH = 32;
    /**
     * Derived key size in bits, giving AES-256.
     */
    private static final int KEY_LENGTH = 256;
    private static final int ITERATION_COUNT = 1000;
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final String PBKDF2_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA1";
    /**
     * "]" is not in the base64 alphabet, so splitting never cuts a field; as a regex a lone "]"
     * matches itself.
     */
    private static final String DELIMITER = "]";
    private static final SecureRandom random = new SecureRandom();

    public static String encrypt(String text, String password) {
        byte[] salt = generateSalt();
        SecretKey key = deriveKey(password, salt);
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            // The IV is one cipher block long, 16 bytes for AES.
            byte[] iv = generateIv(cipher.getBlockSize());
            IvParameterSpec ivParams = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, ivParams);

            byte[] cipherText = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));

            if (salt != null) {
                return String.format("%s%s%s%s%s", toBase64(salt), DELIMITER, toBase64(iv), DELIMITER, toBase64(cipherText));
            }
            return String.format("%s%s%s", toBase64(iv), DELIMITER, toBase64(cipherText));
        } catch (GeneralSecurityException e) {
            // Checked crypto failures become unchecked, so callers see a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public static String decrypt(String cipherText, String password) {
        // An empty input splits into one empty part and is rejected below.
        String[] parts = cipherText.split(DELIMITER);
        // Exactly salt, IV and ciphertext are required; any other count is refused before any key
        // is derived.
        if (parts.length != 3) {
            throw new IllegalArgumentException("Invalid encypted text format");
        }
        byte[] salt = fromBase64(parts[0]);
        byte[] iv = fromBase64(parts[1]);
        byte[] cipherBytes = fromBase64(parts[2]);

        SecretKey key = deriveKey(password, salt);

        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            // The cipher checks the padding here, so corrupted text or a different password
            // usually fails with a GeneralSecurityException.
            byte[] plainText = cipher.doFinal(cipherBytes);
            return new String(plainText, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] generateSalt() {
        byte[] b = new byte[PKCS5_SALT_LENGTH];
        random.nextBytes(b);
        return b;
    }

    private static byte[] generateIv(int length) {
        byte[] b = new byte[length];
        random.nextBytes(b);
        return b;
    }

    private static SecretKey deriveKey(String password, byte[] salt) {
        try {
            // The password and salt must match those used to encrypt, or a different key comes
            // out.
            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATION_COUNT, KEY_LENGTH);
            SecretKeyFactory factory = SecretKeyFactory.getInstance(PBKDF2_DERIVATION_ALGORITHM);
            byte[] keyBytes = factory.generateSecret(spec).getEncoded();
            return new SecretKeySpec(keyBytes, "AES");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    private static String toBase64(byte[] b) {
        // NO_WRAP keeps the output on one line, with no newlines to break the joined format.
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    private static byte[] fromBase64(String s) {
        return Base64.decode(s, Base64.NO_WRAP);
    }
}
