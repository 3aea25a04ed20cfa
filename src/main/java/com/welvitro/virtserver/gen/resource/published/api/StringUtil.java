package com.welvitro.virtserver.gen.resource.published.api;

public class StringUtil {
    /**
     * Check if the given array contains the given value (with case-insensitive comparison).
     *
     * @param array The array
     * @param value The value to search
     * @return true if the array contains the value
     */
    public static boolean containsIgnoreCase(String[] array, String value) {
        for (String str : array) {
            // Null matches only a null element. A null array throws NullPointerException from the
            // loop.
            if (value == null && str == null) return true;
            // equalsIgnoreCase returns false for a null element, so non-null values skip null
            // entries.
            if (value != null && value.equalsIgnoreCase(str)) return true;
        }
        return false;
    }

    /**
     * Join an array of strings with the given separator.
     *
     * @param array     The array of strings
     * @param separator The separator
     * @return the resulting string
     */
    public static String join(String[] array, String separator) {
        int len = array.length;
        // With an empty array the separator never appears.
        if (len == 0) return "";

        StringBuilder out = new StringBuilder();
        // Example: {"a","b","c"} with "-" gives "a-b-c". A null element appends "null".
        out.append(array[0]);
        for (int i = 1; i < len; i++)
            out.append(separator).append(array[i]);
        return out.toString();
    }
}
