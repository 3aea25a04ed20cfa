package com.welvitro.readyapi.license.slm;

import com.google.inject.Inject;
import com.welvitro.ready.license.LicenseFacade;
import com.welvitro.ready.license.LicenseFlow;
import com.welvitro.ready.license.LicenseFlowParameters;
import com.welvitro.ready.license.LicenseProvider;
import com.welvitro.ready.license.LicenseRegistry;
import com.welvitro.ready.license.LicenseStateManager;
import com.welvitro.ready.license.LicenseUserInterface;
import com.welvitro.ready.license.scheduler.ExecutionScheduler;
import com.welvitro.ready.license.slm.SlmConsts;
import com.welvitro.ready.license.slm.exceptions.LicenseActivationFailedException;
import com.welvitro.ready.license.slm.exceptions.LicenseActivationFailedExceptionUnchecked;
import com.welvitro.ready.license.slm.exceptions.TokenExceptionUnchecked;
import com.welvitro.ready.license.slm.tokens.license.LicenseStatusInformation;
import com.welvitro.ready.license.ui.wizard.install.LicenseSource;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs in to SLM through the license provider registered for the given source and reports failures
 * as LicenseActivationFailedExceptionUnchecked. A login counts only when the provider's first flow
 * logs in and the state manager then lists at least one license with status AVAILABLE. Only then
 * is the state manager told that the flow is logged in.
 */
public class SlmLicenseFacade extends LicenseFacade {
    private static final Logger LOG = LoggerFactory.getLogger(SlmLicenseFacade.class);
    private static final Logger LICENSE_LOG = LoggerFactory.getLogger(SlmConsts.LICENSE_LOG_NAME);

    private final SlmLicenseStateManager stateManager;
    private final LicenseRegistry registry;

    @Inject
    public SlmLicenseFacade(LicenseRegistry registry, SlmLicenseStateManager stateManager, ExecutionScheduler scheduler) {
        super(registry, stateManager, scheduler);
        this.registry = registry;
        this.stateManager = stateManager;
    }

    @Override
    public void login(LicenseUserInterface lui, LicenseSource source, LicenseFlowParameters parameters) {
        try {
            LicenseProvider provider = registry.getProviderFor(source);
            List<LicenseFlow> licenseFlows = provider.getLicenseFlows(lui, parameters);
            // An empty flow list is thrown as a checked exception here so it passes through the
            // same catch and wrapping as other failures.
            if (licenseFlows.isEmpty()) {
                throw new LicenseActivationFailedException(
                        "No license flows available for user interface: " + lui + " and license source: " + source
                                + " with parameters: " + parameters);
            }

            // Only the first flow is tried; any further flows are ignored.
            LicenseFlow flow = licenseFlows.get(0);
            flow.login(parameters);

            // The found status is discarded; the stream only checks that some license is AVAILABLE
            // and fails with "No license available" otherwise.
            stateManager.getLicenseStatuses()
                    .values()
                    .stream()
                    .filter(status -> status.getStatus() == LicenseStatusInformation.LicenseStatus.AVAILABLE)
                    .findFirst()
                    .orElseThrow(() -> new LicenseActivationFailedException("No license available"));
            stateManager.loggedIn(flow);
        } catch (TokenExceptionUnchecked | LicenseActivationFailedException e) {
            // Only these two exception types are wrapped, and other runtime exceptions propagate
            // unchanged. The wrapper keeps just the message, while the full stack trace goes to
            // the license log at debug level.
            LOG.warn(e.getMessage());
            LICENSE_LOG.debug(e.getMessage(), e);
            throw new LicenseActivationFailedExceptionUnchecked(e.getMessage());
        }
    }

    public LicenseStateManager getLicenseStateManager() {
        return stateManager;
    }

}
