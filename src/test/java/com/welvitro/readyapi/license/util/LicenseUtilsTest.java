/*
 * Checks LicenseUtils' normalising of licence server addresses and its choice of licence source. A
 * bare host gets https and port 40892, port 0 counts as none, surrounding spaces are dropped, and
 * an explicit http scheme or port is kept. A blank address means none, while a path or a scheme
 * other than http or https is refused with LicenseActivationFailedException and a fixed message.
 */
package com.welvitro.readyapi.license.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.welvitro.ready.license.slm.exceptions.LicenseActivationFailedException;
import com.welvitro.ready.license.ui.wizard.install.LicenseSource;
import com.welvitro.readyapi.license.models.SlmActivationInfo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class LicenseUtilsTest {

    @ParameterizedTest
    @CsvSource({
            "localhost, https://localhost:40892",
            "' localhost:0 ', https://localhost:40892",
            "http://localhost:8080, http://localhost:8080",
            "https://localhost, https://localhost:40892"
    })
    void serverUrlGetsProtocolAndDefaultPort(String given, String expected) throws Exception {
        assertEquals(expected, LicenseUtils.validateAndNormalizeServerUrl(given));
    }

    @Test
    void blankServerUrlMeansNone() throws Exception {
        assertNull(LicenseUtils.validateAndNormalizeServerUrl("  "));
    }

    @Test
    void serverUrlWithPathOrOtherProtocolIsRejected() {
        assertEquals("Server url should not include a path.", assertThrows(LicenseActivationFailedException.class,
                () -> LicenseUtils.validateAndNormalizeServerUrl("localhost:40892/slm")).getMessage());
        assertEquals("Server url protocol should be either http or https.", assertThrows(LicenseActivationFailedException.class,
                () -> LicenseUtils.validateAndNormalizeServerUrl("ftp://localhost")).getMessage());
    }

    @Test
    void accessKeyWithoutServerGoesOnline() {
        // With only an access key the source is ONLINE; adding a server address switches it to
        // SERVER.
        assertEquals(LicenseSource.ONLINE, LicenseUtils.getLicenseSource(new SlmActivationInfo().accessKey("key")));
        assertEquals(LicenseSource.SERVER,
                LicenseUtils.getLicenseSource(new SlmActivationInfo().accessKey("key").server("localhost")));
    }
}
