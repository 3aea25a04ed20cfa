/* Stand-in for the older vendor licence client's licence manager: ends a licence whose runtime has expired; it holds no licence, so nothing expires. */
package com.welvitro.ready.slm;

import com.welvitro.ready.license.events.LicenseLostMessage;

public class DefaultSlmLicenseManager {

    public void legacyRuntimeExpiration(LicenseLostMessage.Reason reason) {
        // no licence is held, so there is no runtime to expire
    }
}
