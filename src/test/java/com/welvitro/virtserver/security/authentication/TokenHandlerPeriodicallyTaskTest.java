/*
 * Logs alice in, then sets the session time limit to zero. The test shows that the ticket still
 * works after one periodic run and is refused after a second run.
 */
package com.welvitro.virtserver.security.authentication;

import com.welvitro.virtserver.resources.v3.UsersResourceV3;
import com.welvitro.virtserver.security.AuthTestServer;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.welvitro.virtserver.security.AuthTestServer.PASSWORD;
import static org.junit.jupiter.api.Assertions.assertEquals;

class TokenHandlerPeriodicallyTaskTest {
    @TempDir
    Path dir;

    @Test
    void theSessionLimitEndsTicketsOnEverySecondRun() throws Exception {
        // UsersResourceV3 gets the server's configuration container twice, along with its
        // failed-login tools.
        try (AuthTestServer server = new AuthTestServer(dir, s -> List.of(new UsersResourceV3(s.config, s.failedAuthenticationTools, s.config)))) {
            String ticket = server.login("alice", PASSWORD);
            server.config.setSessionTimeLimitEnabled(true);
            server.config.setSessionTimeoutLimit(0);
            // Sleeping a few milliseconds makes the ticket older than the zero limit before the
            // task runs.
            Thread.sleep(5);
            // This task is a new instance apart from the one inside the authentication filter, but
            // it shares that filter's config and failed-login tools.
            TokenHandlerPeriodicallyTask task = new TokenHandlerPeriodicallyTask(server.config, server.failedAuthenticationTools);

            // After the first run, the ticket still answers 200.
            task.runPeriodicTasks();
            assertEquals(200, server.send("GET", "/api/v3/users/self", ticket, null).statusCode());
            // After the second run, the same ticket is refused with 401.
            task.runPeriodicTasks();
            assertEquals(401, server.send("GET", "/api/v3/users/self", ticket, null).statusCode());
        }
    }
}
