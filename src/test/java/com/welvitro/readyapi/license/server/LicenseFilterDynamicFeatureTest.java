/*
 * Runs a small JAX-RS resource in an in-memory Dropwizard ResourceExtension behind
 * LicenseFilterDynamicFeature. Methods marked LicenseCheck answer 403 with a licence message, and
 * unmarked ones answer normally. allowGracePeriod = true lets a method through only while the
 * grace period runs. The resource, grace period and feature are static and shared by all tests, so
 * each test stops the grace period afterwards.
 */
package com.welvitro.readyapi.license.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvitro.ready.license.protection.LicensedModule;
import com.welvitro.ready.license.state.LicenseState;
import com.welvitro.readyapi.license.LicenseGracePeriod;
import com.welvitro.readyapi.license.licenseinfo.LicenseModuleConfiguration;
import com.welvitro.readyapi.license.slm.SlmLicenseState;

import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;
import io.dropwizard.testing.junit5.ResourceExtension;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The licence gate with the licence framework stand-in, which never holds a licence.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class LicenseFilterDynamicFeatureTest {

    @Path("/gated")
    public static class GatedResource {
        @GET
        @Path("licensed")
        @LicenseCheck
        public String licensed() {
            return "licensed";
        }

        @GET
        @Path("grace")
        @LicenseCheck(allowGracePeriod = true)
        public String grace() {
            return "grace";
        }

        @GET
        @Path("free")
        public String free() {
            return "free";
        }
    }

    /**
     * A 60-second grace period stays open for the whole of a test once started.
     */
    private static final LicenseModuleConfiguration CONFIGURATION = new LicenseModuleConfiguration(
            LicensedModule.VirtServer, "VirtServer", "1.0", "vs_project_", null, false, false, 60);
    private static final LicenseGracePeriod GRACE_PERIOD = new LicenseGracePeriod(CONFIGURATION);

    /**
     * The same GRACE_PERIOD goes to SlmLicenseState and to the feature, so starting it in a test
     * is what opens the grace endpoint.
     */
    private static final ResourceExtension RESOURCES = ResourceExtension.builder()
            .addResource(new GatedResource())
            .addProvider(new LicenseFilterDynamicFeature(new SlmLicenseState(GRACE_PERIOD,
                    new LicenseState(List.of(LicensedModule.VirtServer)), CONFIGURATION), CONFIGURATION, GRACE_PERIOD))
            .build();

    @AfterEach
    void stopGracePeriod() {
        // Keeps a grace period started by one test from opening grace endpoints in the next.
        GRACE_PERIOD.stopLicenseGracePeriod();
    }

    @Test
    void licensedMethodIsForbiddenWithoutLicense() {
        Response response = RESOURCES.target("/gated/licensed").request().get();

        assertEquals(403, response.getStatus());
        assertTrue(response.readEntity(String.class).contains("VirtServer license is not installed or has expired."));
    }

    @Test
    void methodWithoutLicenseCheckAnswers() {
        assertEquals("free", RESOURCES.target("/gated/free").request().get(String.class));
    }

    @Test
    void gracePeriodOpensOnlyMethodsThatAllowIt() {
        // Before the grace period starts, a method that allows it is gated like any other.
        assertEquals(403, RESOURCES.target("/gated/grace").request().get().getStatus());

        GRACE_PERIOD.startLicenseGracePeriod();

        assertEquals("grace", RESOURCES.target("/gated/grace").request().get(String.class));
        // Even during the grace period, a plain LicenseCheck method stays forbidden.
        assertEquals(403, RESOURCES.target("/gated/licensed").request().get().getStatus());
    }
}
