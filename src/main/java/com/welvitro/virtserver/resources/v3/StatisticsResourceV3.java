/*
 * Returns JSON usage statistics for one deployment over a time window, for authenticated allowed
 * users, behind a license check that accepts the grace period. The window comes from optional
 * epoch-millisecond bounds. A missing bound is set one day away from the given one, and when
 * neither is given the last 24 hours up to now are used. The resulting instants go to
 * StatisticsDAO, and its result is written as a 200 JSON response.
 */
package com.welvitro.virtserver.resources.v3;

import com.google.inject.Inject;
import com.welvitro.readyapi.license.server.LicenseCheck;
import com.welvitro.virtserver.db.dao.StatisticsDAO;
import com.welvitro.virtserver.gen.resource.api.v3.StatisticsApi;
import com.welvitro.virtserver.resources.SvpServerResponse;
import com.welvitro.virtserver.resources.json.JsonOutput;
import com.welvitro.virtserver.security.authentication.RequiresAuthentication;
import com.welvitro.virtserver.security.roles.AllowedUsers;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/api/v1.3/statistics")
public class StatisticsResourceV3 extends StatisticsApi {

    private final StatisticsDAO statisticsDAO;

    @Inject
    public StatisticsResourceV3(StatisticsDAO statisticsDAO) {
        this.statisticsDAO = statisticsDAO;
    }

    @RequiresAuthentication
    @AllowedUsers
    @LicenseCheck(allowGracePeriod = true)
    @Override
    public Response getDeploymentStatistics(Long deploymentId, Long startDate, Long endDate,
                                            SecurityContext securityContext, HttpServletRequest httpServletRequest) {
        try {
            Instant startDateInstant;
            Instant endDateInstant;
            // If both bounds are given they are used exactly as passed. As an example of a single
            // bound, startDate 1000 alone gives the window 1000 to 86,401,000 ms, and endDate
            // 86,400,000 alone gives 0 to 86,400,000 ms.
            if(endDate != null && startDate != null) {
                startDateInstant = Instant.ofEpochMilli(startDate);
                endDateInstant = Instant.ofEpochMilli(endDate);
            } else if(startDate != null) {
                startDateInstant = Instant.ofEpochMilli(startDate);
                endDateInstant = startDateInstant.plus(1L, ChronoUnit.DAYS);
            } else if(endDate != null) {
                endDateInstant = Instant.ofEpochMilli(endDate);
                startDateInstant = endDateInstant.minus(1L, ChronoUnit.DAYS);
            } else {
                endDateInstant = Instant.now();
                startDateInstant = endDateInstant.minus(1L, ChronoUnit.DAYS);
            }
            return SvpServerResponse.jsonOK(JsonOutput.output(statisticsDAO.getStatisticsBetweenDates(deploymentId,
                    startDateInstant, endDateInstant)), 200);
        } catch (Exception ex) {
            return SvpServerResponse.respond(ex);
        }
    }
}
