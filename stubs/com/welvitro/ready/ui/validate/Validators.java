/* Stand-in for the vendor framework's Validators: the port range check. */
package com.welvitro.ready.ui.validate;

public final class Validators {

    private Validators() {
    }

    public static boolean validPort(Integer port) {
        return port != null && port >= 0 && port <= 65535;
    }
}
