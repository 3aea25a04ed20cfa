/*
 * Runs a background check every 10 seconds, starting 30 seconds after construction. Each run looks
 * up the license manager for the configured module and, only when it is a
 * DefaultSlmLicenseManager, calls its legacyRuntimeExpiration with NO_REASON.
 */
package com.welvitro.readyapi.license;

import com.welvitro.ready.license.LicenseManagerServiceFactory;
import com.welvitro.ready.license.api.LicenseManagerService;
import com.welvitro.ready.license.events.LicenseLostMessage;
import com.welvitro.ready.slm.DefaultSlmLicenseManager;
import com.welvitro.readyapi.license.licenseinfo.LicenseModuleConfiguration;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class LicenseCheckerTask
{
    private final LicenseModuleConfiguration licenseModuleConfiguration;
	/**
	 * Schedules a periodic check that triggers the legacy runtime expiration
	 * handling when the module's license manager is an SLM license manager.
	 */
	@Inject
	public LicenseCheckerTask(LicenseManagerServiceFactory licenseManagerFactory, LicenseModuleConfiguration licenseModuleConfiguration) {
        this.licenseModuleConfiguration = licenseModuleConfiguration;
		ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
        // Fixed-rate scheduling on a single-thread pool means runs never overlap. Under
        // ScheduledExecutorService rules, a run that throws suppresses all later runs.
        scheduledExecutorService.scheduleAtFixedRate(
				() -> {
					// The manager is looked up again on every run, so the next tick sees whatever
					// the factory returns for this module at that moment.
					LicenseManagerService licenseManagerService = licenseManagerFactory.getLicenseManager(licenseModuleConfiguration.getLicensedModule());
					if (licenseManagerService instanceof DefaultSlmLicenseManager) {
						( (DefaultSlmLicenseManager)licenseManagerService).legacyRuntimeExpiration(LicenseLostMessage.Reason.NO_REASON);
					}
				}
                ,30, 10, TimeUnit.SECONDS
        );
	}
}
