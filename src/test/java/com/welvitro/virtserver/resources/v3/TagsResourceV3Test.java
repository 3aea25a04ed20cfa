/*
 * Tests tag creation, listing with usage counts, renaming and deletion on a freshly migrated
 * database. Tags are linked to deployments directly through the DAO, and results are checked both
 * through the resource's responses and by reading the tables back. The rename test also listens on
 * the process-wide event bus for the update message the resource publishes.
 */
package com.welvitro.virtserver.resources.v3;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.ready.core.EventBus;
import com.welvitro.servicev.core.model.DeploymentTag;
import com.welvitro.servicev.event.tags.TagUpdatedMessage;
import com.welvitro.virtserver.db.dao.DeploymentDAO;
import com.welvitro.virtserver.db.dao.GroupDAO;
import com.welvitro.virtserver.db.dao.TagsDAO;
import com.welvitro.virtserver.db.users.VirtServerUsers;
import com.welvitro.virtserver.resources.utils.GroupsAuthorization;
import com.welvitro.virtserver.resources.websocket.SocketOutput;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import net.engio.mbassy.listener.Handler;

import org.jdbi.v3.core.Jdbi;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.welvitro.virtserver.resources.v3.DeploymentServiceTest.tag;
import static com.welvitro.virtserver.resources.v3.DeploymentServiceTest.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TagsResourceV3Test {

    private TagsDAO tagsDao;
    private DeploymentDAO deploymentDao;
    private TagsResourceV3 resource;

    @BeforeEach
    void setUp() throws Exception {
        Jdbi jdbi = TestDatabase.create();
        tagsDao = jdbi.onDemand(TagsDAO.class);
        deploymentDao = jdbi.onDemand(DeploymentDAO.class);
        // The resource publishes to the process-wide event bus, which the rename test listens on.
        resource = new TagsResourceV3(tagsDao, EventBus.getEventBus(),
                new GroupsAuthorization(jdbi.onDemand(GroupDAO.class), VirtServerUsers.getInstance()));
    }

    @Test
    void createsATagOnceAndListsItsUsage() throws Exception {
        // Creating an existing tag again answers 200 rather than 201 and adds no row, as the
        // single entry in findAll below shows; an empty name is a 400.
        assertEquals(201, resource.createTag(tag("blue"), user(), null).getStatus());
        assertEquals(200, resource.createTag(tag("blue"), user(), null).getStatus());
        assertEquals(400, resource.createTag(tag(""), user(), null).getStatus());
        // The tag created as blue is found by the name BLUE, so the lookup ignores case.
        tagsDao.linkTagIdToDeploymentId(deployment(), tagsDao.findTagIdByName("BLUE"));

        Response withUsage = resource.getServerTags(true, user(), null);
        assertEquals(200, withUsage.getStatus());
        // Compared as JSON trees, so field order in the streamed text does not matter; count 1
        // matches the one linked deployment.
        assertEquals(new ObjectMapper().readTree("[{\"tag\":{\"name\":\"blue\"},\"count\":1}]"),
                new ObjectMapper().readTree(SocketOutput.streamingToString((StreamingOutput) withUsage.getEntity())));
        assertEquals(List.of(new DeploymentTag("blue")), tagsDao.findAll());
    }

    @Test
    void renameReachesTheDeploymentsUsingTheTag() throws Exception {
        long deploymentId = deployment();
        resource.createTag(tag("blue"), user(), null);
        resource.createTag(tag("red"), user(), null);
        tagsDao.linkTagIdToDeploymentId(deploymentId, tagsDao.findTagIdByName("blue"));
        CompletableFuture<List<String>> affected = new CompletableFuture<>();
        // The handler completes the future with the affected deployment ids; get waits up to 5
        // seconds in case delivery happens on another thread, and the listener is removed in
        // finally because the bus is shared.
        Object listener = new Object() {
            @Handler
            public void on(TagUpdatedMessage message) {
                affected.complete(message.getAffectedDeploymentIds());
            }
        };
        EventBus.getEventBus().register(listener);
        try {
            // Blue matches the tag stored as blue, so renaming also ignores case, and the ids
            // arrive as strings.
            assertEquals(200, resource.updateTag("Blue", tag("green"), user(), null).getStatus());
            assertEquals(List.of(String.valueOf(deploymentId)), affected.get(5, TimeUnit.SECONDS));
        } finally {
            EventBus.getEventBus().unregister(listener);
        }
        assertEquals(List.of(new DeploymentTag("green")), tagsDao.findTagsByDeploymentID(deploymentId));
        // Renaming onto an existing name gives 409, and blue no longer exists after the rename, so
        // renaming it gives 404.
        assertEquals(409, resource.updateTag("green", tag("red"), user(), null).getStatus());
        assertEquals(404, resource.updateTag("blue", tag("black"), user(), null).getStatus());
    }

    @Test
    void deleteRemovesTheTagFromItsDeployments() {
        long deploymentId = deployment();
        resource.createTag(tag("blue"), user(), null);
        tagsDao.linkTagIdToDeploymentId(deploymentId, tagsDao.findTagIdByName("blue"));

        // Deleting a tag also drops its deployment links, and a second delete answers 404.
        assertEquals(200, resource.deleteTag("blue", user(), null).getStatus());
        assertTrue(tagsDao.findTagsByDeploymentID(deploymentId).isEmpty());
        assertEquals(404, resource.deleteTag("blue", user(), null).getStatus());
    }

    /**
     * Inserts a bare deployment row and returns its id for linking tags.
     */
    private long deployment() {
        return deploymentDao.insert("virt-1", "application/swagger+json", "alice", null);
    }
}
