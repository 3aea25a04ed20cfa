/*
 * Builds the licence resources from a Guice injector that holds the licence module and an audit
 * log, with user.home pointed at a temporary directory for the whole class and restored
 * afterwards. The class creates both resources once, and every test shares them. Each test calls
 * one resource method directly with a security context that grants every role. It then checks the
 * status, the entity or the BadRequestException message that the call produces.
 */
package com.welvitro.virtserver.resources.published;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.welvitro.ready.license.protection.LicensedModule;
import com.welvitro.readyapi.license.LicenseGuiceModule;
import com.welvitro.readyapi.license.audit.LicenseAuditLog;
import com.welvitro.readyapi.license.licenseinfo.LicenseModuleConfiguration;
import com.welvitro.virtserver.gen.resource.published.model.ActivationInfo;
import com.welvitro.virtserver.gen.resource.published.model.Issuer;
import com.welvitro.virtserver.gen.resource.published.model.LicenseActivationInfoActivationInfo;
import com.welvitro.virtserver.gen.resource.published.model.NoLicenseDetails;
import com.welvitro.virtserver.resources.v3.LicenseResourceV3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.Principal;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.StreamingOutput;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The licence endpoints as they answer with the licence framework stand-ins, which never grant a
 * licence, wired through the licence module as the server wires them.
 */
class LicenseResourceTest {

    /**
     * Sentence that the generic refusal message ends with; the SLM activation test expects it
     * after its own first sentence.
     */
    private static final String CONTACT = "Please verify your access information with your license administrator and try again.";

    @TempDir
    static Path home;
    /**
     * Saved so restoreHome can put the property back for later test classes that run in the same
     * JVM.
     */
    private static String previousHome;
    private static LicenseResource resource;
    private static LicenseResourceV3 resourceV3;

    /**
     * Names the principal "admin" and answers true for every role, so no test fails on an
     * authorization check before reaching the licence logic.
     */
    private final SecurityContext admin = new SecurityContext() {
        @Override
        public Principal getUserPrincipal() {
            return () -> "admin";
        }

        @Override
        public boolean isUserInRole(String role) {
            return true;
        }

        @Override
        public boolean isSecure() {
            return false;
        }

        @Override
        public String getAuthenticationScheme() {
            return SecurityContext.BASIC_AUTH;
        }
    };

    @BeforeAll
    static void createResource() {
        // The old value is read before it is overwritten, and the new home is set before the
        // injector builds anything, so every object it creates sees the temporary home.
        previousHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        // The second module binds the audit log to a lambda that ignores each event, so licence
        // actions in these tests record nothing.
        Injector injector = Guice.createInjector(
                new LicenseGuiceModule(new LicenseModuleConfiguration(LicensedModule.VirtServer, "VirtServer", "1.0",
                        "vs_project_", null, false, false, 3600)),
                binder -> binder.bind(LicenseAuditLog.class).toInstance(event -> {
                }));
        // Both resources come from the same injector and so share its licence bindings.
        resource = injector.getInstance(LicenseResource.class);
        resourceV3 = injector.getInstance(LicenseResourceV3.class);
    }

    @AfterAll
    static void restoreHome() {
        System.setProperty("user.home", previousHome);
    }

    @Test
    void detailsWithoutLicense() {
        Response response = resource.licenseGet(admin, null);

        assertEquals(200, response.getStatus());
        // The cast expects the no-licence entity; any other entity type fails the test with a
        // ClassCastException.
        NoLicenseDetails details = (NoLicenseDetails) response.getEntity();
        assertEquals(NoLicenseDetails.IssuerEnum.NO_LICENSE, details.getIssuer());
        assertNull(details.getGracePeriodEndDateTime());
    }

    @Test
    void legacyDetailsWithoutLicenseAreEmpty() throws Exception {
        Response response = resourceV3.getLicenseInfo(admin, null);

        // The v3 endpoint streams its body, so the entity is written into a buffer to compare the
        // JSON text; with no licence it is an empty object.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ((StreamingOutput) response.getEntity()).write(body);
        assertEquals(200, response.getStatus());
        assertEquals("{}", body.toString(StandardCharsets.UTF_8));
    }

    @Test
    void slmActivationIsRefused() {
        // An SLM issuer with an access key reaches the activation path and is refused with the
        // generic message followed by CONTACT.
        BadRequestException e = assertThrows(BadRequestException.class, () -> resource.licensePost(
                new ActivationInfo().issuer(Issuer.IssuerEnum.SLM).accessKey("key"), admin, null));

        assertEquals("No license service is available to grant a license. " + CONTACT, e.getMessage());
    }

    @Test
    void slmServerWithPathIsRejected() {
        // A server value that carries a path after the host gets its own message rather than the
        // generic refusal.
        BadRequestException e = assertThrows(BadRequestException.class, () -> resource.licensePost(
                new ActivationInfo().issuer(Issuer.IssuerEnum.SLM).server("localhost/licenses"), admin, null));

        assertEquals("Server url should not include a path.", e.getMessage());
    }

    @Test
    void floatingLicenseCheckOutIsRefused() {
        // JPROD with host and port is the floating licence route; its failure text is wrapped
        // after the "Installing floating license failed: " prefix.
        BadRequestException e = assertThrows(BadRequestException.class, () -> resource.licensePost(
                new ActivationInfo().issuer(Issuer.IssuerEnum.JPROD).host("localhost").port(1099), admin, null));

        assertEquals("Installing floating license failed: Getting a floating license failed", e.getMessage());
    }

    @Test
    void activationWithoutIssuerIsRejected() {
        // Without an issuer the body is rejected, and the message names the two accepted issuer
        // values.
        BadRequestException e = assertThrows(BadRequestException.class,
                () -> resource.licensePost(new ActivationInfo().accessKey("key"), admin, null));

        assertEquals("Error when reading json-body. Field 'issuer' is required and must be set to either 'SLM' or 'JPROD'.",
                e.getMessage());
    }

    @Test
    void licenseFileIsRefused() {
        // Multipart overload: file stream, content disposition carrying the file name, then the
        // owner's details; the message shows the file name and, after a newline, why the content
        // was refused.
        BadRequestException e = assertThrows(BadRequestException.class, () -> resource.licensePost(
                new ByteArrayInputStream("not a license".getBytes(StandardCharsets.UTF_8)),
                FormDataContentDisposition.name("file").fileName("VirtServer.key").build(),
                new LicenseActivationInfoActivationInfo().email("owner@localhost").firstName("Ann").lastName("Lee"),
                admin, null));

        assertEquals("Failed to install the license file VirtServer.key.\nThe file does not hold a valid VirtServer license.",
                e.getMessage());
    }

    @Test
    void licenseFileNeedsTheOwnersDetails() {
        // The empty file and the lone first name give a message that lists the missing fields,
        // email then lastName, rather than one about the file.
        BadRequestException e = assertThrows(BadRequestException.class, () -> resource.licensePost(
                new ByteArrayInputStream(new byte[0]), FormDataContentDisposition.name("file").fileName("a.key").build(),
                new LicenseActivationInfoActivationInfo().firstName("Ann"), admin, null));

        assertEquals("Missing mandatory activation info: email, lastName", e.getMessage());
    }

    @Test
    void reclaimAnswersOk() {
        // Reclaim answers 200 even though no licence is installed.
        assertEquals(200, resource.licenseReclaimPost(admin, null).getStatus());
    }

    @Test
    void deleteAnswersOk() {
        // Delete likewise answers 200 with no licence installed.
        assertEquals(200, resource.licenseDelete(admin, null).getStatus());
    }
}
