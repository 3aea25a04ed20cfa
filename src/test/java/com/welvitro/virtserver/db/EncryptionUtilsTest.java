/*
 * Encrypts and decrypts values with a key kept under user.home: a value decrypts only while
 * user.home points at the home where it was encrypted, another home makes decrypt throw
 * IllegalStateException, and null passes through both methods as null.
 */
package com.welvitro.virtserver.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncryptionUtilsTest {

    /**
     * Captured when the instance is created, before the test changes the home. JUnit creates a new
     * instance for each test method.
     */
    private final String oldHome = System.getProperty("user.home");

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", oldHome);
    }

    @Test
    void valuesDecryptWithTheKeyKeptInTheUserHome(@TempDir Path home, @TempDir Path otherHome) {
        System.setProperty("user.home", home.toString());
        String encrypted = EncryptionUtils.encrypt("project password");
        assertNotEquals("project password", encrypted);
        assertEquals("project password", EncryptionUtils.decrypt(encrypted));

        System.setProperty("user.home", otherHome.toString());
        // The other home holds no matching key, so decryption fails instead of returning wrong
        // text.
        assertThrows(IllegalStateException.class, () -> EncryptionUtils.decrypt(encrypted));

        System.setProperty("user.home", home.toString());
        assertEquals("project password", EncryptionUtils.decrypt(encrypted));
        // a deployment without a project password
        assertNull(EncryptionUtils.encrypt(null));
        assertNull(EncryptionUtils.decrypt(null));
    }
}
