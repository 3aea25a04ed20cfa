/* Stand-in for the vendor framework's ReadyTools: the operating system check. */
package com.welvitro.ready.util;

public final class ReadyTools {

    private ReadyTools() {
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
