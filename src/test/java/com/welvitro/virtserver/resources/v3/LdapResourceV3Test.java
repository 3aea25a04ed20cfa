/*
 * Tests the LDAP settings and check endpoints and domain logins against an in-memory directory on
 * the loopback interface. The directory and an AuthTestServer carrying the LDAP, IAM, users and
 * token resources are started once for the class. Both share one server config, which tests either
 * change through the endpoints or set directly. After each test both LDAP settings are cleared so
 * the next one starts with LDAP off.
 */
package com.welvitro.virtserver.resources.v3;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.welvitro.virtserver.db.dao.UserDAO;
import com.welvitro.virtserver.db.users.UserSource;
import com.welvitro.virtserver.db.users.VirtServerUsers;
import com.welvitro.virtserver.resources.model.VirtServerLoginSource;
import com.welvitro.virtserver.resources.published.IAMResource;
import com.welvitro.virtserver.resources.published.TokensResource;
import com.welvitro.virtserver.security.AuthTestServer;
import com.welvitro.virtserver.service.PasswordService;
import com.welvitro.virtserver.service.TokensService;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.welvitro.virtserver.security.AuthTestServer.PASSWORD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LdapResourceV3Test {
    @TempDir
    static Path dir;
    static AuthTestServer server;
    static InMemoryDirectoryServer ldap;
    static String ldapUrl;

    /**
     * A directory on localhost that, like a domain controller, takes "DOMAIN\\user" as a bind name.
     */
    @BeforeAll
    static void start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
                String name = request.getRequest().getBindDN();
                // The prefix is eight characters long, so substring(8) turns EXAMPLE\john into
                // john and the bind goes to uid=john,dc=example,dc=com; other names pass
                // unchanged.
                if (name.startsWith("EXAMPLE\\")) {
                    request.setRequest(new SimpleBindRequest("uid=" + name.substring(8) + ",dc=example,dc=com",
                            request.getRequest().getPassword().getValue()));
                }
            }
        });
        ldap = new InMemoryDirectoryServer(config);
        ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        // This entry's userPassword is the value the directory checks on bind, and the tests use
        // it as the LDAP password.
        ldap.add("dn: uid=john,dc=example,dc=com", "objectClass: account", "objectClass: simpleSecurityObject",
                "uid: john", "userPassword: Ldap1234");
        ldap.startListening();
        ldapUrl = "ldap://localhost:" + ldap.getListenPort();
        // The auth server is built with only the resources under test, and TokensService reads the
        // server's own user table through the UserDAO.
        server = new AuthTestServer(dir, s -> List.of(new LdapResourceV3(s.config), new IAMResource(s.config),
                new UsersResourceV3(s.config, s.failedAuthenticationTools, s.config),
                new TokensResource(new TokensService(s.config, s.failedAuthenticationTools, s.jdbi.onDemand(UserDAO.class), new PasswordService()))));
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
        ldap.shutDown(true);
    }

    /**
     * The config is shared by every test in the class, so clearing both settings after each test
     * makes each one start with LDAP off, whatever order they run in.
     */
    @AfterEach
    void turnLdapOff() {
        server.config.setLdapProviderUrl(null);
        server.config.setLdapDomain(null);
    }

    @Test
    void adminsSetAndCheckTheLdapServer() throws Exception {
        String admin = server.login("admin", PASSWORD);
        // With no settings stored, the unauthenticated enabled check is false and IAM reports
        // builtin.
        assertFalse(server.json(server.send("GET", "/api/v3/ldap/enabled", null, null)).get("enabled").asBoolean());
        assertEquals("builtin", server.json(server.send("GET", "/api/iam", null, null)).get("connectionType").asText());
        String settings = "{\"provider-url\":\"" + ldapUrl + "\",\"domain\":\"EXAMPLE\"}";
        // A default user's ticket is refused with 403, while the admin's is accepted.
        assertEquals(403, server.send("POST", "/api/v3/ldap", server.login("alice", PASSWORD), settings).statusCode());
        assertEquals(200, server.send("POST", "/api/v3/ldap", admin, settings).statusCode());

        assertEquals("EXAMPLE", server.json(server.send("GET", "/api/v3/ldap", admin, null)).get("domain").asText());
        // Storing settings writes them into virt-server-override.yml beside the config file, and
        // the enabled flag and IAM connection type follow at once.
        String overrides = java.nio.file.Files.readString(java.nio.file.Path.of(server.config.getConfigFilePath())
                .resolveSibling("virt-server-override.yml"));
        assertTrue(overrides.contains("ldapDomain: EXAMPLE") && overrides.contains("ldapProviderUrl: " + ldapUrl), overrides);
        assertTrue(server.json(server.send("GET", "/api/v3/ldap/enabled", null, null)).get("enabled").asBoolean());
        assertEquals("ldap", server.json(server.send("GET", "/api/iam", null, null)).get("connectionType").asText());

        // The check reports canConnect true for the directory's password and false for another
        // one; a body without password and provider URL is a 400, and a successful check creates
        // no local EXAMPLE\john user.
        String check = "{\"username\":\"john\",\"password\":\"%s\",\"provider-url\":\"" + ldapUrl + "\"}";
        assertTrue(server.json(server.send("POST", "/api/v3/ldap/check", admin, String.format(check, "Ldap1234"))).get("canConnect").asBoolean());
        assertFalse(server.json(server.send("POST", "/api/v3/ldap/check", admin, String.format(check, "Wrong123"))).get("canConnect").asBoolean());
        assertEquals(400, server.send("POST", "/api/v3/ldap/check", admin, "{\"username\":\"john\"}").statusCode());
        assertFalse(VirtServerUsers.getInstance().doesUserExist("EXAMPLE\\john"));
    }

    @Test
    void ldapUsersLogInWithTheDomainAndLocalUsersStillCanUnlessBlocked() throws Exception {
        // Here the settings go straight into the config rather than through the endpoint.
        server.config.setLdapProviderUrl(ldapUrl);
        server.config.setLdapDomain("EXAMPLE");

        // A plain login name is qualified with the domain, so the ticket's user is EXAMPLE\john,
        // stored with the LDAP source.
        String ticket = server.login("john", "Ldap1234");
        assertEquals("EXAMPLE\\john", server.json(server.send("GET", "/api/v3/users/self", ticket, null)).get("login").asText());
        assertEquals(UserSource.LDAP.getId(), VirtServerUsers.getInstance().findUserByLogin("EXAMPLE\\john").getSource());
        assertEquals(401, server.send("POST", "/api/v3/users/login", null, "{\"login\":\"john\",\"password\":\"Wrong123\"}").statusCode());
        // A local user still logs in while LDAP is on.
        server.login("alice", PASSWORD);

        // a blocked user gets no ticket nor token, though the directory takes the password
        server.blackListDao.insert("EXAMPLE\\john", VirtServerLoginSource.WEB.getId(), System.currentTimeMillis());
        // The Java literal yields the JSON text EXAMPLE\\john, which decodes to a single
        // backslash, so the token request names the domain-qualified user.
        String token = "{\"userName\":\"EXAMPLE\\\\john\",\"password\":\"Ldap1234\"}";
        assertEquals(430, server.send("POST", "/api/v3/users/login", null, "{\"login\":\"john\",\"password\":\"Ldap1234\"}").statusCode());
        assertEquals(401, server.send("POST", "/api/tokens", null, token).statusCode());

        // Removing the WEB entry for the qualified name restores both the ticket login and the
        // token.
        server.blackListDao.delete("EXAMPLE\\john", VirtServerLoginSource.WEB.getId());
        server.login("john", "Ldap1234");
        assertEquals(200, server.send("POST", "/api/tokens", null, token).statusCode());
    }
}
