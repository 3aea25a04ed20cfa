/* Stand-in for the vendor framework's LogInitializer: routes java.util.logging to SLF4J and makes the log folder. */
package com.welvitro.ready.core;

import org.slf4j.bridge.SLF4JBridgeHandler;

public final class LogInitializer {

    private LogInitializer() {
    }

    public static void initLogging() {
        if (!SLF4JBridgeHandler.isInstalled()) {
            SLF4JBridgeHandler.removeHandlersForRootLogger();
            SLF4JBridgeHandler.install();
        }
        ReadyApiPaths.readyApiLogDir();
    }
}
