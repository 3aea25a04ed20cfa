/* Stand-in for the vendor licence framework's LicenseProvider: offers the login flows of one licence source. */
package com.welvitro.ready.license;

import java.util.List;

public interface LicenseProvider {

    List<LicenseFlow> getLicenseFlows(LicenseUserInterface userInterface, LicenseFlowParameters parameters);
}
