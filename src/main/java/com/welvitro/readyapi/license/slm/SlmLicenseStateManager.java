/*
 * Records which LicenseFlow logged in for each licensed module and sends logout and release
 * requests to that flow. When no login is recorded, logout goes to the injected NullFlow. loggedIn
 * maps every module that LicenseState reports to the given flow. logoutRequest, an event-bus
 * handler, removes entries after a flow logs out. Both of these change the map only while holding
 * the lock object.
 */
package com.welvitro.readyapi.license.slm;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.welvitro.ready.license.DefaultLicenseStateManager;
import com.welvitro.ready.license.LicenseFlow;
import com.welvitro.ready.license.LicensedModule;
import com.welvitro.ready.license.NullFlow;
import com.welvitro.ready.license.slm.SlmConsts;
import com.welvitro.ready.license.slm.exceptions.LogoutCanceledException;
import com.welvitro.ready.license.slm.tokens.license.License;
import com.welvitro.ready.license.state.LicenseState;
import com.welvitro.ready.license.state.LogoutRequestEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.engio.mbassy.listener.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SlmLicenseStateManager extends DefaultLicenseStateManager {

    private static final Logger LOG = LoggerFactory.getLogger(SlmConsts.LICENSE_LOG_NAME);

    private final Object lock = new Object();
    /**
     * A plain HashMap, so loggedIn and logoutRequest reach it only while holding lock.
     */
    private final Map<LicensedModule, LicenseFlow> flowsByModule = new HashMap<>();
    private final LicenseState licenseState;
    private final NullFlow nullFlow;

    @Inject
    public SlmLicenseStateManager(LicenseState licenseState, NullFlow nullFlow) {
        super(licenseState, nullFlow);

        this.licenseState = licenseState;
        this.nullFlow = nullFlow;
    }

    public void loggedIn(LicenseFlow flow) {
        synchronized (lock) {
            // Every module gets the same flow, replacing any flow recorded earlier for it.
            licenseState.getLicensedModules().forEach(module -> flowsByModule.put(module, flow));
        }
    }

    @Handler
    public void logoutRequest(LogoutRequestEvent event) {
        synchronized (lock) {
            if (flowsByModule.isEmpty()) {
                nullFlow.logout();
            } else if (event.getModule() == null) {
                // A null module means log out everything. The flows are deduplicated, any one of
                // them logs out, and then every entry is dropped.
                new HashSet<>(flowsByModule.values()).stream().findAny().ifPresent(LicenseFlow::logout);
                flowsByModule.clear();
            } else {
                LicenseFlow flow = flowsByModule.get(event.getModule());
                if (flow != null) {
                    try {
                        // The entry is removed only after logout returns. A
                        // LogoutCanceledException leaves the mapping in place, so the module stays
                        // logged in, and is logged at debug level only.
                        flow.logout();

                        flowsByModule.remove(event.getModule());
                    } catch (LogoutCanceledException e) {
                        LOG.debug(e.getMessage());
                    }
                }
            }
        }
    }

    public void releaseLicense(LicensedModule module) {
        // Does nothing when nothing is logged in or no module is given.
        if (flowsByModule.isEmpty() || module == null) {
            return;
        }

        LicenseFlow flow = flowsByModule.get(module);

        if (flow != null) {
            flow.release(module);
        }
    }

    public boolean isValidLicensePresent(LicensedModule module) {
        // Uses the first module the base class reports, and the given module only when that list
        // is empty. The result is true only for a non-null license whose state is VALID.
        License tmpLicense = getForModule(getLicensedModules().isEmpty() ? module : getLicensedModules().get(0))
                .getLicenseNoAcquire();

        return tmpLicense != null && tmpLicense.getState() != null && tmpLicense.getState() == License.LicenseState.VALID;
    }
}
