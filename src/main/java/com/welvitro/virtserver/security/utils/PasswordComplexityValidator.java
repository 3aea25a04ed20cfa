package com.welvitro.virtserver.security.utils;

/**
 * Password rule of the password complexity mode: at least 6 characters, one of them a capital
 * letter and one a digit. The mode is switched for the whole process; while it is off every
 * password passes.
 */
public class PasswordComplexityValidator {

    private static final int MIN_LENGTH = 6;

    private static volatile boolean enabled = false;

    private PasswordComplexityValidator() {
    }

    public static void setEnabled(boolean enabled) {
        PasswordComplexityValidator.enabled = enabled;
    }

    public static boolean validate(String password) {
        if (!enabled) {
            return true;
        }
        return password != null && password.length() >= MIN_LENGTH
                && password.chars().anyMatch(Character::isUpperCase)
                && password.chars().anyMatch(Character::isDigit);
    }
}
