/*
 * Checks the static complexity switch of PasswordComplexityValidator. With the switch on,
 * "Secret1" passes, while a five-character password, one without a capital, one without a digit,
 * and null all fail. With the switch off, "a" passes.
 */
package com.welvitro.virtserver.security.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PasswordComplexityValidatorTest {

    /**
     * The switch is static, so it is reset after each test; otherwise a test would see another
     * test's setting.
     */
    @AfterEach
    void switchOff() {
        PasswordComplexityValidator.setEnabled(false);
    }

    @Test
    void complexityModeWantsSixCharactersWithACapitalAndADigit() {
        PasswordComplexityValidator.setEnabled(true);
        // "Secret1" has seven characters, a capital and a digit. "Sec1t" has both but only five
        // characters, so it fails on length.
        assertTrue(PasswordComplexityValidator.validate("Secret1"));
        assertFalse(PasswordComplexityValidator.validate("Sec1t"));
        assertFalse(PasswordComplexityValidator.validate("secret1"));
        assertFalse(PasswordComplexityValidator.validate("Secrets"));
        assertFalse(PasswordComplexityValidator.validate(null));
    }

    @Test
    void withoutComplexityModeAnyPasswordPasses() {
        assertTrue(PasswordComplexityValidator.validate("a"));
    }
}
