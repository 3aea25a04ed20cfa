/*
 * Supplies one process-wide AES secret key, created lazily and kept both in memory and in a file
 * under the user's home directory. getKey tries the in-memory copy first, then the stored file,
 * and only then generates a new key and writes it out, so the key survives restarts as long as the
 * file does. getInstance and getKey are both synchronized, so concurrent first calls share one
 * instance and cannot race to generate two keys.
 */
package com.welvitro.virtserver.security;

import com.eviware.soapui.support.MessageSupport;

import java.io.File;
import java.io.IOException;
import java.security.Key;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginTicketKeyProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoginTicketKeyProvider.class);
    private static final MessageSupport MESSAGES = MessageSupport.getMessages(LoginTicketKeyProvider.class);

    private static LoginTicketKeyProvider instance;

    private static final String USER_HOME_PROPERTY = "user.home";
    private static final String APP_DIR_NAME = ".readyapi";
    private static final String SERVER_DIR_NAME = "virt-server";
    private static final String KEYS_DIR_NAME = "keys";

    private static final String KEY_FILE_NAME = "token-key";

    private static final String ALGORITHM = "AES";

    /**
     * Null until the first successful getKey; after that it is returned directly without touching
     * the disk.
     */
    private Key key = null;

    private LoginTicketKeyProvider () {
    }

    public static synchronized LoginTicketKeyProvider getInstance() {
        if (instance == null) {
            instance = new LoginTicketKeyProvider();
        }
        return instance;
    }

    /**
     * Built from the user.home system property plus three fixed directory names, joined with the
     * platform separator.
     */
    private String getKeyDirectory() {
        return System.getProperty(USER_HOME_PROPERTY) + File.separator +
                APP_DIR_NAME + File.separator +
                SERVER_DIR_NAME + File.separator +
                KEYS_DIR_NAME;
    }

    /**
     * Returns null when the directory or file is missing, or when reading fails (the error is only
     * logged); getKey treats all three cases the same and goes on to generate a new key. The
     * file's whole content becomes the key bytes, so the key length follows the file size.
     */
    private Key loadStoredKey() {
        String keyDirName = getKeyDirectory();
        File keyDir = new File(keyDirName);
        if (!keyDir.exists()) {
            return null;
        }

        String keyFileName = keyDirName + File.separator + KEY_FILE_NAME;
        File keyFile = new File(keyFileName);
        if (!keyFile.exists()) {
            return null;
        }

        Key storedKey = null;
        try {
            byte[] encodedKey = FileUtils.readFileToByteArray(keyFile);
            storedKey = new SecretKeySpec(encodedKey, 0, encodedKey.length, ALGORITHM);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }

        return storedKey;
    }

    /**
     * Creates the directory chain if needed and overwrites any existing key file with the raw
     * encoded bytes, the same form that loadStoredKey reads back.
     */
    private void storeKey(Key key) throws IOException {
        String keyDirName = getKeyDirectory();
        File keyDir = new File(keyDirName);
        if (!keyDir.exists()) {
            keyDir.mkdirs();
        }

        String keyFileName = keyDirName + File.separator + KEY_FILE_NAME;
        byte[] encodedKey = key.getEncoded();
        FileUtils.writeByteArrayToFile(new File(keyFileName), encodedKey);
    }

    /**
     * Returns null after logging any failure, and getKey turns that null into its exception.
     */
    private Key generateKey() {
        SecretKey key = null;
        try {
            key = KeyGenerator.getInstance(ALGORITHM).generateKey();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        return key;
    }

    public synchronized Key getKey() throws Exception {
        if (key != null) {
            return key;
        }

        key = loadStoredKey();
        if (key != null) {
            return key;
        }

        // The field is set before storeKey runs. If writing throws, the exception reaches the
        // caller, but later calls still return this in-memory key.
        key = generateKey();
        if (key != null) {
            storeKey(key);
            return key;
        }

        throw new Exception(MESSAGES.get("LoginTicketKeyProvider.tokenkey.creation.error"));
    }
}
