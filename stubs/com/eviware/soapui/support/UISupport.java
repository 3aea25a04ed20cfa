/* Stand-in for the vendor framework's UISupport: the dialogs in use (console dialogs by default) and the operating system. */
package com.eviware.soapui.support;

import com.eviware.x.dialogs.XDialogs;

import org.apache.commons.lang3.SystemUtils;

public final class UISupport {

    private static volatile XDialogs dialogs = new ConsoleDialogs();

    private UISupport() {
    }

    public static XDialogs getDialogs() {
        return dialogs;
    }

    public static void setDialogs(XDialogs xDialogs) {
        dialogs = xDialogs;
    }

    public static boolean isMac() {
        return SystemUtils.IS_OS_MAC;
    }

    public static boolean isLinux() {
        return SystemUtils.IS_OS_LINUX;
    }
}
