/* Stand-in for the vendor licence client's constants: the name of the licence log. */
package com.welvitro.ready.license.slm;

public final class SlmConsts {

    public static final String LICENSE_LOG_NAME = "license";

    private SlmConsts() {
    }
}
