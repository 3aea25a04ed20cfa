/* Stand-in for the vendor framework's ReadyTools: the operating system check. */
package com.welvitro.ready.util;

import org.apache.commons.lang3.SystemUtils;

public final class ReadyTools {

    private ReadyTools() {
    }

    public static boolean isWindows() {
        return SystemUtils.IS_OS_WINDOWS;
    }
}
