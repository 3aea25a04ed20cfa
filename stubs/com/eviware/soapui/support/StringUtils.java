/* Stand-in for the vendor framework's StringUtils: the null-safe string checks the server calls, handed to commons-lang3. */
package com.eviware.soapui.support;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean hasContent(String s) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(s);
    }

    public static boolean isNullOrEmpty(String s) {
        return org.apache.commons.lang3.StringUtils.isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return org.apache.commons.lang3.StringUtils.isBlank(s);
    }

    public static String capitalize(String s) {
        return org.apache.commons.lang3.StringUtils.capitalize(s);
    }

    public static String addEndingDotIfNecessary(String s) {
        return s == null || s.endsWith(".") ? s : s + ".";
    }
}
