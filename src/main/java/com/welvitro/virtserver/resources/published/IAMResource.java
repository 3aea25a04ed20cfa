/*
 * Serves GET /api/iam and tells clients which login mode the server is configured for. It reports
 * "oidc", "ldap" or "builtin", together with the settings a client needs for that mode, as JSON.
 */
package com.welvitro.virtserver.resources.published;

import com.google.inject.Inject;
import com.welvitro.virtserver.config.VirtServerConfigurationContainer;
import com.welvitro.virtserver.gen.resource.published.api.IamApiService;
import com.welvitro.virtserver.gen.resource.published.model.AuthDetails;
import com.welvitro.virtserver.resources.SvpServerResponse;
import com.welvitro.virtserver.resources.json.JsonOutput;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.logging.log4j.util.Strings;

@Path("/api/iam")
public class IAMResource implements IamApiService {

	private final VirtServerConfigurationContainer configurationContainer;

	@Inject
	public IAMResource(VirtServerConfigurationContainer configurationContainer) {
		this.configurationContainer = configurationContainer;
	}

	@Override
	public Response iamGet(SecurityContext securityContext, HttpServletRequest servletRequest) {
		AuthDetails authDetails = new AuthDetails();
		// OIDC needs both a provider URL and a client id that are not blank, and it takes
		// precedence over LDAP. If the OIDC provider URL is set but the client id is blank while
		// an LDAP URL is set, the result is "ldap". Blank here covers null, empty and
		// whitespace-only.
		if (Strings.isNotBlank(configurationContainer.getOidcProviderUrl())
				&& Strings.isNotBlank(configurationContainer.getOidcClientId())) {
			authDetails.setConnectionType("oidc");
			authDetails.setClientId(configurationContainer.getOidcClientId());
			authDetails.setProviderUrl(configurationContainer.getOidcProviderUrl());
		} else if (Strings.isNotBlank(configurationContainer.getLdapProviderUrl())) {
			authDetails.setConnectionType("ldap");
			authDetails.setProviderUrl(configurationContainer.getLdapProviderUrl());
			authDetails.setDomainName(configurationContainer.getLdapDomain());
		} else {
			authDetails.setConnectionType("builtin");
		}

		return SvpServerResponse.jsonOK(JsonOutput.output(authDetails));
	}

}
