/* Stand-in for the vendor licence framework's older LicensedModule: a module with its display name and the path of its licence file. */
package com.welvitro.ready.license.protection;

import com.welvitro.ready.core.ReadyApiPaths;

public class LicensedModule extends com.welvitro.ready.license.LicensedModule {

    public static final LicensedModule VirtServer = new LicensedModule("VirtServer", "VirtServer");

    private final String modernName;

    private LicensedModule(String name, String modernName) {
        super(name);
        this.modernName = modernName;
    }

    public String getModernName() {
        return modernName;
    }

    public String getLicenseFilePath() {
        return ReadyApiPaths.relativeToReadyApiDataDir(name() + ".key").toString();
    }
}
