/* Stand-in for the vendor licence framework's LicenseFlow: one way of logging in to a licence source. */
package com.welvitro.ready.license;

import com.welvitro.ready.license.slm.exceptions.LicenseActivationFailedException;

public interface LicenseFlow {

    void login(LicenseFlowParameters parameters) throws LicenseActivationFailedException;

    void logout();

    void release(LicensedModule module);
}
