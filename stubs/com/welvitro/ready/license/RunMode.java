/* Stand-in for the vendor licence framework's RunMode: the kind of product the process runs as. */
package com.welvitro.ready.license;

public enum RunMode {
    VIRT_SERVER;

    private static volatile RunMode activeRunMode;

    public static void setActiveRunMode(RunMode runMode) {
        activeRunMode = runMode;
    }
}
