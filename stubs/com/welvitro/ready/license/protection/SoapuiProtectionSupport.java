/* Stand-in for the vendor licence framework's protection helper: reads a newly installed licence and activates it online. */
package com.welvitro.ready.license.protection;

import com.welvitro.ready.license.ModuleLicenseInfo;

import dev.entities.Customer;

public interface SoapuiProtectionSupport {

    void reInitializeProtectionLauncher();

    ModuleLicenseInfo getLicenseInfo();

    LicenseActivationResult activateOnline(Customer customer);
}
