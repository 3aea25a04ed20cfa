/*
 * Changes settings through the v3 config resource, which is backed by a YAML file in a temporary
 * directory, and checks that they land in a sibling override file and are reported back by
 * getConfigItems. It then loads the main file path afresh with the server's own parser to show the
 * changes survive a restart. The parser needs a VirtServer and the static testMode set to true.
 * The test creates a VirtServer without running its constructor and sets testMode reflectively,
 * restoring the old value afterwards.
 */
package com.welvitro.virtserver.resources.v3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvitro.ready.core.EventBus;
import com.welvitro.virtserver.VirtServer;
import com.welvitro.virtserver.config.VirtServerConfiguration;
import com.welvitro.virtserver.config.VirtServerConfigurationContainer;
import com.welvitro.virtserver.config.VirtServerConfigurationParser;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.StreamingOutput;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigResourceV3Test {

    private static final SecurityContext ADMIN = new SecurityContext() {
        public Principal getUserPrincipal() {
            return () -> "admin";
        }

        public boolean isUserInRole(String role) {
            return true;
        }

        public boolean isSecure() {
            return false;
        }

        public String getAuthenticationScheme() {
            return BASIC_AUTH;
        }
    };

    /**
     * Dynamic proxy: getRemoteHost answers "localhost" and every other method answers null, so
     * code under test must only use that method or accept nulls.
     */
    private static final HttpServletRequest REQUEST = (HttpServletRequest) Proxy.newProxyInstance(
            ConfigResourceV3Test.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
            (proxy, method, args) -> "getRemoteHost".equals(method.getName()) ? "localhost" : null);

    /**
     * A server object without its start-up work, as the parser needs one to build its bootstrap;
     * in test mode it adds nothing to a plain bootstrap.
     */
    private static VirtServer serverForParser() throws Exception {
        // Reaches the JDK's internal allocator by reflection; its allocateInstance creates the
        // object without running any constructor, so all fields keep default values.
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        return (VirtServer) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, VirtServer.class);
    }

    @Test
    void changedSettingsAreReadBackAfterARestart(@TempDir Path dir) throws Exception {
        Path configFile = dir.resolve("virt-server.yml");
        // Only an in-memory H2 database is configured; every other setting starts at its default.
        Files.writeString(configFile, "database:\n  driverClass: org.h2.Driver\n  url: jdbc:h2:mem:config-test\n");
        ConfigResourceV3 config = new ConfigResourceV3(new VirtServerConfigurationContainer(configFile.toString()),
                EventBus.getEventBus());

        // 250 and true set the transaction log size and HAR logging; the next calls turn on
        // removal of HAR logs kept 3 Weeks, and the session time limit with idle timeout 15, as
        // the asserts at the end confirm.
        assertEquals(200, config.updateConfigItem(250, true, null, ADMIN, REQUEST).getStatus());
        assertEquals(200, config.updateHarLogConfigItem(true, 3, "Weeks", ADMIN, REQUEST).getStatus());
        assertEquals(200, config.setTimeoutOptions(null, true, 15, ADMIN, REQUEST).getStatus());
        // An update with every value null is refused with 400.
        assertEquals(400, config.updateConfigItem(null, null, null, ADMIN, REQUEST).getStatus());
        // Changes go to a file named after the main one with "-override" added, in the same
        // directory.
        assertTrue(Files.exists(dir.resolve("virt-server-override.yml")));
        ByteArrayOutputStream options = new ByteArrayOutputStream();
        ((StreamingOutput) config.getConfigItems(ADMIN, REQUEST).getEntity()).write(options);
        assertTrue(options.toString(StandardCharsets.UTF_8).contains("\"keepHarLogUnit\":\"Weeks\""));

        // testMode is static, so its old value is saved and put back in finally for other tests in
        // the JVM.
        Field testMode = VirtServer.class.getDeclaredField("testMode");
        testMode.setAccessible(true);
        Object wasTestMode = testMode.get(null);
        testMode.set(null, true);
        VirtServerConfiguration parsed;
        try {
            // The parser is given only the main file path; reading the changed values back shows
            // it merges the override file when loading.
            parsed = new VirtServerConfigurationParser(serverForParser(), configFile.toString()).getConfiguration();
        } finally {
            testMode.set(null, wasTestMode);
        }

        assertEquals(250, parsed.getMaxTransactionLog());
        assertTrue(parsed.getVirtLogSettings().isHarLogEnabled());
        assertTrue(parsed.getRemoveOldHarLogsEnabled());
        assertEquals(3, parsed.getKeepHarLogTime());
        assertEquals("Weeks", parsed.getKeepHarLogUnit());
        assertTrue(parsed.getVirtSecurityConfiguration().isSessionTimeLimitEnabled());
        assertEquals(15, parsed.getVirtSecurityConfiguration().getIdleTimeout());
    }
}
