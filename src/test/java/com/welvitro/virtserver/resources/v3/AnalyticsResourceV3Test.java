/*
 * Builds the analytics resource from the shared injector over a fresh test database and checks
 * that its streamed info body is exactly {"enabled":false}.
 */
package com.welvitro.virtserver.resources.v3;

import java.io.ByteArrayOutputStream;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AnalyticsResourceV3Test {

    @Test
    void analyticsInfoAnswersDisabledAsNothingTurnsAnalyticsOn() throws Exception {
        AnalyticsResourceV3 analytics = DeploymentServiceTest.injector(TestDatabase.create())
                .getInstance(AnalyticsResourceV3.class);

        // The security context and request are both null, and the call still answers 200.
        Response response = analytics.getAnalyticsInfo(null, null);

        assertEquals(200, response.getStatus());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ((StreamingOutput) response.getEntity()).write(body);
        assertEquals("{\"enabled\":false}", body.toString("UTF-8"));
    }
}
