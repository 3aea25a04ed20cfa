package com.welvitro.virtserver.db;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts values kept in the database, such as project passwords, with an AES key stored in
 * ~/.readyapi/virt-server/keys/project-key. The key is made on first use and read back on later
 * starts, so stored values stay readable. Output is Base64 of the IV followed by the cipher text.
 */
public class EncryptionUtils {

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private EncryptionUtils() {
    }

    /**
     * Null gives null.
     */
    public static String encrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return Base64.getEncoder().encodeToString(result);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Could not encrypt value", e);
        }
    }

    /**
     * Null gives null. A value not made by encrypt with this key throws IllegalStateException.
     */
    public static String decrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] data = Base64.getDecoder().decode(value);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            byte[] decrypted = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            throw new IllegalStateException("Could not decrypt value", e);
        }
    }

    /**
     * Read from the key file of the current user home on every call, so -b and restarts see the
     * same key.
     */
    private static synchronized SecretKey getKey() throws GeneralSecurityException, IOException {
        Path keyFile = Paths.get(System.getProperty("user.home"), ".readyapi", "virt-server", "keys", "project-key");
        if (Files.exists(keyFile)) {
            return new SecretKeySpec(Files.readAllBytes(keyFile), ALGORITHM);
        }
        SecretKey key = KeyGenerator.getInstance(ALGORITHM).generateKey();
        Files.createDirectories(keyFile.getParent());
        Files.write(keyFile, key.getEncoded());
        return key;
    }
}
