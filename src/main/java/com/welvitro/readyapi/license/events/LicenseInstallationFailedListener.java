package com.welvitro.readyapi.license.events;

import com.eviware.soapui.support.UISupport;
import com.eviware.x.dialogs.XDialogs;
import com.welvitro.readyapi.license.LicenseCapturingDialogs;

/**
 * While open, captures the licence messages the licence framework shows, so a failed installation
 * can report them; closing puts the previous dialogs back.
 */
public class LicenseInstallationFailedListener implements AutoCloseable {

    private final XDialogs previousDialogs = UISupport.getDialogs();
    private final LicenseCapturingDialogs dialogs = new LicenseCapturingDialogs();

    public LicenseInstallationFailedListener() {
        UISupport.setDialogs(dialogs);
    }

    public String getErrors() {
        return dialogs.getErrors();
    }

    @Override
    public void close() {
        UISupport.setDialogs(previousDialogs);
    }
}
