package com.welvitro.virtserver.license;

import com.welvitro.ready.core.EventBus;
import com.welvitro.readyapi.license.events.LicenseGracePeriodEndedMessage;
import com.welvitro.virtserver.resources.v3.DeploymentService;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import net.engio.mbassy.listener.Handler;

/**
 * Stops every virtual service when a licence grace period runs out.
 */
@Singleton
public class LicenseGracePeriodListener {

    private final Provider<DeploymentService> deploymentService;

    @Inject
    public LicenseGracePeriodListener(Provider<DeploymentService> deploymentService) {
        // A provider, so the deployments are not loaded while the injector is still being built.
        this.deploymentService = deploymentService;
        EventBus.getEventBus().register(this);
    }

    @Handler
    public void handleLicenseGracePeriodEndedMessage(LicenseGracePeriodEndedMessage message) {
        deploymentService.get().stopAllVirts();
    }
}
