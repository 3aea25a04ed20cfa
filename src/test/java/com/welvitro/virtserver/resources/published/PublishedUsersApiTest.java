/*
 * Starts an AuthTestServer in a temporary directory with the published API preview flag on,
 * serving the tokens and users resources over real HTTP. Tests log in as users the server already
 * holds, all with the shared PASSWORD, and pass the returned token on later requests. They check
 * status codes and JSON fields for token revocation, user rights and the rule that the last admin
 * keeps the admin flag.
 */
package com.welvitro.virtserver.resources.published;

import com.welvitro.virtserver.config.Preview;
import com.welvitro.virtserver.db.dao.UserDAO;
import com.welvitro.virtserver.security.AuthTestServer;
import com.welvitro.virtserver.service.PasswordService;
import com.welvitro.virtserver.service.TokensService;
import com.welvitro.virtserver.service.UsersRepository;
import com.welvitro.virtserver.service.UsersService;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.welvitro.virtserver.security.AuthTestServer.PASSWORD;
import static org.junit.jupiter.api.Assertions.assertEquals;

class PublishedUsersApiTest {
    @TempDir
    static Path dir;
    static AuthTestServer server;

    @BeforeAll
    static void start() throws Exception {
        // Set before the server is built so the published endpoints are enabled; stop clears it so
        // later classes see the default.
        System.setProperty(Preview.PUBLISHED_APIS.getSystemProperty(), "true");
        // The lambda receives the server's state and returns the resources to register; both
        // resources use one on-demand UserDAO over the server's Jdbi.
        server = new AuthTestServer(dir, s -> {
            UserDAO userDao = s.jdbi.onDemand(UserDAO.class);
            return List.of(new TokensResource(new TokensService(s.config, s.failedAuthenticationTools, userDao, new PasswordService())),
                    new UsersResource(new UsersService(new UsersRepository(userDao, s.jdbi), new PasswordService())));
        });
    }

    @AfterAll
    static void stop() throws Exception {
        System.clearProperty(Preview.PUBLISHED_APIS.getSystemProperty());
        server.close();
    }

    /**
     * Logs in with a JSON body built by concatenation, so names and passwords containing quotes or
     * backslashes would break it; asserts 200, showing the body on failure, and returns the token
     * field.
     */
    private static String token(String userName, String password) throws Exception {
        var response = server.send("POST", "/api/tokens", null,
                "{\"userName\":\"" + userName + "\",\"password\":\"" + password + "\"}");
        assertEquals(200, response.statusCode(), response.body());
        return server.json(response).get("token").asText();
    }

    @Test
    void tokensAreCreatedAndDeleted() throws Exception {
        // A wrong password gets 401; after DELETE the same token is refused with 401, so deleting
        // it revokes it on the server.
        assertEquals(401, server.send("POST", "/api/tokens", null, "{\"userName\":\"alice\",\"password\":\"Wrong123\"}").statusCode());
        String token = token("alice", PASSWORD);
        assertEquals(200, server.send("GET", "/api/users/alice", token, null).statusCode());
        assertEquals(200, server.send("DELETE", "/api/tokens", token, null).statusCode());
        assertEquals(401, server.send("GET", "/api/users/alice", token, null).statusCode());
    }

    @Test
    void adminsManageUsersAndKeepTheLastAdmin() throws Exception {
        String admin = token("admin", PASSWORD);
        String alice = token("alice", PASSWORD);
        // A non-admin may not list users (403), but a PUT on its own record with a null admin
        // field is accepted.
        assertEquals(403, server.send("GET", "/api/users", alice, null).statusCode());
        assertEquals(200, server.send("PUT", "/api/users/alice", alice, "{\"admin\":null}").statusCode());
        // At this point the list holds two users, the admin and the non-admin.
        assertEquals(2, server.json(server.send("GET", "/api/users", admin, null)).get("items").size());

        // The admin creates a user, the non-admin cannot read it (403), and logging in with the
        // changed password proves the update; DELETE answers 204 and a later lookup 404.
        assertEquals(200, server.send("POST", "/api/users", admin, "{\"userName\":\"erin\",\"password\":\"Erin1234\"}").statusCode());
        assertEquals(403, server.send("GET", "/api/users/erin", alice, null).statusCode());
        assertEquals(200, server.send("PUT", "/api/users/erin", admin, "{\"password\":\"Newer123\"}").statusCode());
        token("erin", "Newer123");
        assertEquals(204, server.send("DELETE", "/api/users/erin", admin, null).statusCode());
        assertEquals(404, server.send("GET", "/api/users/erin", admin, null).statusCode());

        // Granting admin to the only admin is accepted, but removing it answers 400, and the
        // follow-up GET shows the flag is still true.
        assertEquals(200, server.send("PUT", "/api/users/admin", admin, "{\"admin\":true}").statusCode());
        assertEquals(400, server.send("PUT", "/api/users/admin", admin, "{\"admin\":false}").statusCode());
        assertEquals(true, server.json(server.send("GET", "/api/users/admin", admin, null)).get("admin").asBoolean());
    }
}
