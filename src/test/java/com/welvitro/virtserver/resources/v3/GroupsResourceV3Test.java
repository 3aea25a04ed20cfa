/*
 * Tests the v3 groups REST API through AuthTestServer with real logins as admin, alice and bob.
 * The server is started once per class; its factory builds the Guice injector from
 * DeploymentServiceTest.injector over the server's database, so GroupsResourceV3 gets the same
 * DeploymentService that the third test deploys through. All tests share one database, so each
 * creates its own groups and deployment rows and refers to them by the returned IDs.
 */
package com.welvitro.virtserver.resources.v3;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Injector;
import com.welvitro.ready.core.EventBus;
import com.welvitro.virtserver.db.Role;
import com.welvitro.virtserver.db.dao.DeploymentDAO;
import com.welvitro.virtserver.db.dao.GroupDAO;
import com.welvitro.virtserver.db.dao.UserDAO;
import com.welvitro.virtserver.db.users.VirtServerUsers;
import com.welvitro.virtserver.resources.utils.GroupsAuthorization;
import com.welvitro.virtserver.security.AuthTestServer;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.welvitro.virtserver.security.AuthTestServer.PASSWORD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GroupsResourceV3Test {
    @TempDir
    static Path dir;
    static AuthTestServer server;
    static String admin;
    static Injector injector;

    @BeforeAll
    static void start() throws Exception {
        // The factory receives the server's components and stores the injector in a static field
        // for later tests.
        server = new AuthTestServer(dir, s -> {
            injector = DeploymentServiceTest.injector(s.jdbi);
            return List.of(new GroupsResourceV3(s.jdbi.onDemand(GroupDAO.class), s.jdbi.onDemand(UserDAO.class),
                    s.jdbi.onDemand(DeploymentDAO.class), VirtServerUsers.getInstance(), s.jdbi,
                    injector.getInstance(DeploymentService.class)),
                    new UsersResourceV3(s.config, s.failedAuthenticationTools, s.config));
        });
        // The admin token is reused by every request that needs group administration.
        admin = server.login("admin", PASSWORD);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
        // The bus is cleared once, after all tests, because the server lives for the whole class.
        EventBus.getEventBus().clearEventBus();
    }

    private static int deployment() {
        // Inserts a bare deployment row with no stored content; its ID is what groups refer to.
        return server.jdbi.onDemand(DeploymentDAO.class).insert("virt", "application/zip", "admin", null);
    }

    private static JsonNode addGroup(String json) throws Exception {
        // The response body is passed as the failure message so a rejected group shows why.
        var response = server.send("POST", "/api/v3/groups", admin, json);
        assertEquals(200, response.statusCode(), response.body());
        return server.json(response);
    }

    @Test
    void adminsCreateUpdateAndDeleteGroups() throws Exception {
        // A non-admin creating a group is refused with 403.
        assertEquals(403, server.send("POST", "/api/v3/groups", server.login("alice", PASSWORD), "{\"name\":\"x\"}").statusCode());
        addGroup("{\"name\":\"solo\"}");
        String group = "/api/v3/groups/" + addGroup("{\"name\":\"team\",\"users\":[\"alice\"]}").get("id").asInt();

        // A PUT with only a name keeps the member list, which still holds alice afterwards.
        assertEquals(200, server.send("PUT", group, admin, "{\"name\":\"crew\"}").statusCode());
        JsonNode renamed = server.json(server.send("GET", group, admin, null));
        assertEquals("crew", renamed.get("name").asText());
        assertEquals("[\"alice\"]", renamed.get("users").toString());

        int deployment = deployment();
        // Sending empty users with a deployment list replaces both lists.
        assertEquals(200, server.send("PUT", group, admin, "{\"users\":[],\"deployments\":[" + deployment + "]}").statusCode());
        JsonNode replaced = server.json(server.send("GET", group, admin, null));
        assertEquals("[]", replaced.get("users").toString());
        assertEquals("[" + deployment + "]", replaced.get("deployments").toString());
        // Naming an unknown user is refused with 404.
        assertEquals(404, server.send("PUT", group, admin, "{\"users\":[\"nobody\"]}").statusCode());

        assertEquals(200, server.send("DELETE", group, admin, null).statusCode());
        assertEquals(404, server.send("GET", group, admin, null).statusCode());
    }

    @Test
    void onlyGroupMembersMayActOnItsDeployments() throws Exception {
        AuthTestServer.addUser("bob", Role.DEFAULT_USER);
        int deployment = deployment();
        int group = addGroup("{\"name\":\"devs\",\"users\":[\"alice\"],\"deployments\":[" + deployment + "]}").get("id").asInt();
        // Checks authorization directly: alice as a member and admin are allowed, bob who is in no
        // group with the deployment is not.
        GroupsAuthorization authorization = new GroupsAuthorization(server.jdbi.onDemand(GroupDAO.class), VirtServerUsers.getInstance());
        assertTrue(authorization.isUserAuthorized(String.valueOf(deployment), "alice"));
        assertTrue(authorization.isUserAuthorized(String.valueOf(deployment), "admin"));
        assertFalse(authorization.isUserAuthorized(String.valueOf(deployment), "bob"));

        String bob = server.login("bob", PASSWORD);
        String alice = server.login("alice", PASSWORD);
        int other = addGroup("{\"name\":\"ops\",\"users\":[\"bob\"]}").get("id").asInt();
        // Bob cannot add to a group he is not in, and alice cannot add to ops where she is not a
        // member, both 403.
        assertEquals(403, server.send("PUT", "/api/v3/groups/" + group + "/deployments", bob, "{\"id\":" + deployment + "}").statusCode());
        assertEquals(403, server.send("PUT", "/api/v3/groups/" + other + "/deployments", alice, "{\"id\":" + deployment + "}").statusCode());
        assertEquals(403, server.send("DELETE", "/api/v3/groups/" + group + "/deployments/" + deployment, bob, null).statusCode());
        // Removing a deployment that was never in the group answers 400 even for a member.
        assertEquals(400, server.send("DELETE", "/api/v3/groups/" + group + "/deployments/" + deployment(), alice, null).statusCode());
    }

    @Test
    void adminsPutALoadedDeploymentIntoAGroupAndTakeItOut() throws Exception {
        // Uses a deployment loaded into the service, unlike the bare rows of the other tests.
        int deployment = Integer.parseInt(DeploymentServiceTest.deploy(injector, "grouped", 0).getDeploymentID());
        int groupId = addGroup("{\"name\":\"qa\"}").get("id").asInt();
        String group = "/api/v3/groups/" + groupId;
        GroupDAO groups = server.jdbi.onDemand(GroupDAO.class);

        assertEquals(200, server.send("PUT", group + "/deployments", admin, "{\"id\":" + deployment + "}").statusCode());
        assertEquals("[" + deployment + "]", server.json(server.send("GET", group, admin, null)).get("deployments").toString());
        // The two-argument check confirms the link; after removal the one-argument check finds the
        // deployment in no group.
        assertTrue(groups.deploymentGrouped(deployment, groupId));

        assertEquals(200, server.send("DELETE", group + "/deployments/" + deployment, admin, null).statusCode());
        assertEquals("[]", server.json(server.send("GET", group, admin, null)).get("deployments").toString());
        assertFalse(groups.deploymentGrouped(deployment));
    }
}
