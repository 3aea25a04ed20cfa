/* Stand-in for the vendor licence framework's LicenseServerAddressMessage: names the floating licence server of a module. */
package com.welvitro.ready.license.events;

public class LicenseServerAddressMessage {

    private final String address;
    private final String module;

    public LicenseServerAddressMessage(String address, String module) {
        this.address = address;
        this.module = module;
    }
}
