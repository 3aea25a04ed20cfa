package com.welvitro.readyapi.license.util;

public final class LogUtil {

    private LogUtil() {
    }

    /**
     * Replaces line breaks so a user-supplied value cannot forge extra log lines.
     */
    public static String sanitize(String value) {
        return value == null ? null : value.replaceAll("[\r\n]", "_");
    }
}
