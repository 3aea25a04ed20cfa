/*
 * Exercises login, lockout, session expiry, user administration and self-service through real HTTP
 * calls to an AuthTestServer. The server hosts the v3 users and password resources and a v2
 * password resource built on the same v3 instance. The server and its config are shared by every
 * test in the class. After each test the session limit and the compatibility flag are reset, so
 * one test's settings do not leak into the next.
 */
package com.welvitro.virtserver.resources.v3;

import com.welvitro.virtserver.db.Role;
import com.welvitro.virtserver.db.tokens.TokenClient;
import com.welvitro.virtserver.db.tokens.Tokens;
import com.welvitro.virtserver.db.users.VirtServerUsers;
import com.welvitro.virtserver.resources.model.VirtServerLoginSource;
import com.welvitro.virtserver.resources.v2.PasswordResourceV2;
import com.welvitro.virtserver.security.AuthTestServer;
import com.welvitro.virtserver.security.utils.PasswordComplexityValidator;
import com.welvitro.virtserver.security.utils.TokenV3AuthorizationTools;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.welvitro.virtserver.security.AuthTestServer.PASSWORD;
import static com.welvitro.virtserver.security.AuthTestServer.basic;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UsersResourceV3Test {
    @TempDir
    static Path dir;
    static AuthTestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new AuthTestServer(dir, s -> {
            // The v2 resource is handed this v3 instance, so both API versions go through one
            // PasswordResourceV3.
            PasswordResourceV3 password = new PasswordResourceV3(s.blackListDao, s.failedAuthenticationTools, s.config);
            return List.of(new UsersResourceV3(s.config, s.failedAuthenticationTools, s.config), password,
                    new PasswordResourceV2(password));
        });
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @AfterEach
    void resetConfig() {
        server.config.setSessionTimeLimitEnabled(false);
        server.config.setOldVersionsCompatibility(true);
    }

    @Test
    void logsInAndOutWithATicket() throws Exception {
        String ticket = server.login("alice", PASSWORD);

        var self = server.send("GET", "/api/v3/users/self", ticket, null);
        assertEquals(200, self.statusCode());
        assertEquals("alice", server.json(self).get("login").asText());
        // Basic credentials work alongside tickets; the five-argument send form is accepted while
        // old-version compatibility is on and gets 400 once it is off.
        assertEquals(200, server.send("GET", "/api/v3/users/self", basic("alice", PASSWORD), null).statusCode());
        assertEquals(200, server.send("GET", "/api/v3/users/self", basic("alice", PASSWORD), null, null).statusCode());
        server.config.setOldVersionsCompatibility(false);
        assertEquals(400, server.send("GET", "/api/v3/users/self", basic("alice", PASSWORD), null, null).statusCode());

        // After logout the same ticket is a 401, as is a request with no credentials, while a
        // wrong basic password is a 403.
        assertEquals(200, server.send("POST", "/api/v3/users/logout", ticket, null).statusCode());
        assertEquals(401, server.send("GET", "/api/v3/users/self", ticket, null).statusCode());
        assertEquals(401, server.send("GET", "/api/v3/users/self", null, null).statusCode());
        assertEquals(403, server.send("GET", "/api/v3/users/self", basic("alice", "wrong"), null).statusCode());
    }

    @Test
    void failedLoginsWarnThenBlockUntilAnAdminUnlocks() throws Exception {
        AuthTestServer.addUser("bob", Role.DEFAULT_USER);
        String wrong = "{\"login\":\"bob\",\"password\":\"Wrong123\"}";
        List<Integer> statuses = new java.util.ArrayList<>();
        // Five wrong passwords in a row give 401, 401, 420, 401, 430; after that even the right
        // password gets 430, on both ticket login and basic auth.
        for (int i = 0; i < 5; i++) {
            statuses.add(server.send("POST", "/api/v3/users/login", null, wrong).statusCode());
        }
        assertEquals(List.of(401, 401, 420, 401, 430), statuses);
        String right = "{\"login\":\"bob\",\"password\":\"" + PASSWORD + "\"}";
        assertEquals(430, server.send("POST", "/api/v3/users/login", null, right).statusCode());
        assertEquals(430, server.send("GET", "/api/v3/users/self", basic("bob", PASSWORD), null).statusCode());

        String unlock = "{\"userName\":\"bob\"}";
        String alice = server.login("alice", PASSWORD);
        // A default user's ticket may not unlock (403); the admin's unlock succeeds, after which
        // the right password logs in.
        assertEquals(403, server.send("POST", "/api/v3/password/unlock", alice, unlock).statusCode());
        assertEquals(200, server.send("POST", "/api/v3/password/unlock", server.login("admin", PASSWORD), unlock).statusCode());
        assertEquals(200, server.send("POST", "/api/v3/users/login", null, right).statusCode());

        // v1.2 unlock, and a lockout that has run out
        server.blackListDao.insert("bob", VirtServerLoginSource.WEB.getId(), System.currentTimeMillis());
        assertEquals(430, server.send("POST", "/api/v3/users/login", null, right).statusCode());
        // The v1.2 path takes basic credentials rather than a ticket.
        assertEquals(200, server.send("POST", "/api/v1.2/password/unlock", basic("admin", PASSWORD), unlock).statusCode());
        // An entry stamped 11 minutes back, 660,000 ms, no longer blocks, so the login succeeds
        // without an unlock.
        server.blackListDao.insert("bob", VirtServerLoginSource.WEB.getId(), System.currentTimeMillis() - 11 * 60_000);
        assertEquals(200, server.send("POST", "/api/v3/users/login", null, right).statusCode());
    }

    @Test
    void expiredAndIdleTicketsAreRefused() throws Exception {
        long aliceId = VirtServerUsers.getInstance().findUserId("alice");
        // A token whose expiry lies one second in the past is registered as a WEB login, yet it is
        // refused with 401.
        String expired = TokenV3AuthorizationTools.createToken("alice", new Date(System.currentTimeMillis() - 1000), TokenClient.WEB);
        Tokens.getInstance().login(aliceId, TokenClient.WEB, expired, true);
        assertEquals(401, server.send("GET", "/api/v3/users/self", expired, null).statusCode());

        // With the session limit on and the idle timeout set to 1, a fresh ticket works until its
        // last use is moved 61 seconds back; then it is refused, and it stays refused on the next
        // try.
        server.config.setSessionTimeLimitEnabled(true);
        server.config.setIdleTimeout(1);
        String ticket = server.login("alice", PASSWORD);
        assertEquals(200, server.send("GET", "/api/v3/users/self", ticket, null).statusCode());
        Tokens.getInstance().updateLastLogin(aliceId, TokenClient.WEB, Instant.now().minusSeconds(61));
        assertEquals(401, server.send("GET", "/api/v3/users/self", ticket, null).statusCode());
        assertEquals(401, server.send("GET", "/api/v3/users/self", ticket, null).statusCode());
    }

    @Test
    void adminsManageUsersAndKeepTheLastAdmin() throws Exception {
        String admin = server.login("admin", PASSWORD);
        String alice = server.login("alice", PASSWORD);
        // A default user's ticket gets 403 for listing and for creating users, while the admin's
        // calls succeed.
        assertEquals(403, server.send("GET", "/api/v3/users", alice, null).statusCode());
        assertEquals(200, server.send("GET", "/api/v3/users", admin, null).statusCode());

        String dave = "{\"login\":\"dave\",\"password\":\"Dave1234\",\"isAdmin\":false}";
        assertEquals(403, server.send("POST", "/api/v3/users", alice, dave).statusCode());
        assertEquals(200, server.send("POST", "/api/v3/users", admin, dave).statusCode());
        // Creating an existing login again gives 436; the PUT promotes the user to admin; deleting
        // works once, and the second delete gives 439.
        assertEquals(436, server.send("POST", "/api/v3/users", admin, dave).statusCode());
        assertEquals(200, server.send("PUT", "/api/v3/users", admin, "{\"login\":\"dave\",\"isAdmin\":true}").statusCode());
        assertTrue(VirtServerUsers.getInstance().isAdmin("dave"));
        assertEquals(200, server.send("DELETE", "/api/v3/users/dave", admin, null).statusCode());
        assertEquals(439, server.send("DELETE", "/api/v3/users/dave", admin, null).statusCode());

        // The admin's own account can be neither demoted (438) nor deleted (435), and it stays an
        // admin.
        assertEquals(438, server.send("PUT", "/api/v3/users", admin, "{\"login\":\"admin\",\"isAdmin\":false}").statusCode());
        assertEquals(435, server.send("DELETE", "/api/v3/users/admin", admin, null).statusCode());
        assertTrue(VirtServerUsers.getInstance().isAdmin("admin"));
    }

    @Test
    void usersEditTheirOwnProfileAndPassword() throws Exception {
        AuthTestServer.addUser("carol", Role.DEFAULT_USER);
        String carol = server.login("carol", PASSWORD);
        assertEquals(200, server.send("PUT", "/api/v3/users/profile", carol, "{\"firstName\":\"Carol\"}").statusCode());
        // A malformed email is refused with 441.
        assertEquals(441, server.send("PUT", "/api/v3/users/profile", carol, "{\"email\":\"not-an-address\"}").statusCode());
        // The complexity check is a static switch, so it is turned off again in finally to keep it
        // from affecting later tests; with it on, a three-character password gives 432.
        PasswordComplexityValidator.setEnabled(true);
        try {
            assertEquals(432, server.send("PUT", "/api/v3/users/profile", carol, "{\"password\":\"abc\"}").statusCode());
        } finally {
            PasswordComplexityValidator.setEnabled(false);
        }
        // A password containing a space gives 437 even with the complexity check off.
        assertEquals(437, server.send("PUT", "/api/v3/users/profile", carol, "{\"password\":\"Bet ter12\"}").statusCode());
        // longer than the first_name column: the database refuses it, and so must the cache
        assertEquals("false", server.send("PUT", "/api/v3/users/profile", carol, "{\"firstName\":\"" + "N".repeat(65) + "\"}").body());
        // Reading self back confirms the earlier first name survived the refused update.
        assertEquals("Carol", server.json(server.send("GET", "/api/v3/users/self", carol, null)).get("firstName").asText());

        // Editing the password needs the right old password (otherwise 401) and applies the same
        // no-space rule as the profile (437); the final login shows the new password took effect.
        assertEquals(401, server.send("POST", "/api/v3/password/edit", carol,
                "{\"oldPassword\":\"Wrong123\",\"newPassword\":\"Better12\"}").statusCode());
        assertEquals(437, server.send("POST", "/api/v3/password/edit", carol,
                "{\"oldPassword\":\"" + PASSWORD + "\",\"newPassword\":\"Bet ter12\"}").statusCode());
        assertEquals(200, server.send("POST", "/api/v3/password/edit", carol,
                "{\"oldPassword\":\"" + PASSWORD + "\",\"newPassword\":\"Better12\"}").statusCode());
        server.login("carol", "Better12");
    }
}
