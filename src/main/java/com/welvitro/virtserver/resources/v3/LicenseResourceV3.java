/*
 * Serves the authenticated license query at /api/v3/license. It asks the injected
 * LicenseInfoSupplier for the current module license, copies the type, id, expiry date and owner
 * name into a map, and writes that map as a JSON 200 response. When no license is available the
 * map stays empty. SvpServerResponse turns any exception into an error response.
 */
package com.welvitro.virtserver.resources.v3;

import com.welvitro.ready.license.ModuleLicenseInfo;
import com.welvitro.virtserver.gen.resource.api.v3.LicenseApi;
import com.welvitro.virtserver.license.LicenseInfoSupplier;
import com.welvitro.virtserver.resources.SvpServerResponse;
import com.welvitro.virtserver.resources.json.JsonOutput;
import com.welvitro.virtserver.security.authentication.RequiresAuthentication;

import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/api/v3/license")
public class LicenseResourceV3 extends LicenseApi {

    /**
     * JSON field names under which clients read the license data in the response.
     */
    private static final String LICENSE_TYPE = "licenseType";
    private static final String LICENSE_KEY = "licenseKey";
    private static final String LICENSE_EXPIRES = "licenseExpires";
    private static final String LICENSE_OWNER = "licenseOwner";

    private final LicenseInfoSupplier licenseInfoSupplier;

    @Inject
    public LicenseResourceV3(LicenseInfoSupplier licenseInfoSupplier) {
        this.licenseInfoSupplier = licenseInfoSupplier;
    }

    @Override
    @RequiresAuthentication
    @Deprecated
    public Response getLicenseInfo(SecurityContext securityContext, HttpServletRequest request) {
        try {
            // A new map is built on every call, so requests share no state; when licenseInfo is
            // null it is written out as an empty JSON object, still with status 200.
            Map<String, Object> licenseMap = new HashMap<>();
            ModuleLicenseInfo licenseInfo = licenseInfoSupplier.getLicenseInfo();
            if (licenseInfo != null) {
                licenseMap.put(LICENSE_TYPE, licenseInfo.getType().toString());
                licenseMap.put(LICENSE_KEY, licenseInfo.getLicenseId());
                // The expiry instant is reduced to a calendar date in the server's default time
                // zone, so one instant can give different dates on servers set to different zones.
                licenseMap.put(LICENSE_EXPIRES, licenseInfo.getExpirationDate().toInstant().
                        atZone(ZoneId.systemDefault()).toLocalDate());
                licenseMap.put(LICENSE_OWNER, licenseInfo.getName());
            }
            return SvpServerResponse.jsonOK(JsonOutput.output(licenseMap), 200);
        } catch (Exception e) {
            return SvpServerResponse.respond(e);
        }

    }
}
