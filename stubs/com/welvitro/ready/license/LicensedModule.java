/* Stand-in for the vendor licence framework's LicensedModule: names a licensed product module (a class, so the older protection type can extend it). */
package com.welvitro.ready.license;

public class LicensedModule {

    public static final LicensedModule SoapUIPro = new LicensedModule("SoapUIPro");
    public static final LicensedModule SoapUING = new LicensedModule("SoapUING");

    private final String name;

    protected LicensedModule(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
