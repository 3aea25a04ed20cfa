/* Stand-in for the vendor framework's ApplicationEnvironment: the run mode and the one core object. */
package com.welvitro.ready.core;

import com.eviware.soapui.DefaultSoapUICore;

public final class ApplicationEnvironment {

    private static DefaultSoapUICore soapUICore;

    private ApplicationEnvironment() {
    }

    /** A service wrapper starts the JVM with -DrunningAsService=true. */
    public static boolean isRunningAsService() {
        return Boolean.getBoolean("runningAsService");
    }

    public static synchronized DefaultSoapUICore getSoapUICore() {
        if (soapUICore == null) {
            soapUICore = new DefaultSoapUICore();
        }
        return soapUICore;
    }
}
