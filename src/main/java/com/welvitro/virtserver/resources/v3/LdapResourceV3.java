/*
 * Serves /api/v3/ldap endpoints that read and change the LDAP provider URL and domain held in the
 * shared VirtServerConfigurationContainer, test a username and password against a provider, and
 * report whether LDAP is enabled. Changes go into the container first and are then saved as
 * overrides beside the configuration file. Credential checks qualify the username with the
 * configured domain but take the provider URL from the request, which lets a URL be tested before
 * it is saved.
 */
package com.welvitro.virtserver.resources.v3;

import com.eviware.soapui.support.StringUtils;
import com.google.inject.Inject;
import com.welvitro.virtserver.config.VirtServerConfigurationContainer;
import com.welvitro.virtserver.db.Role;
import com.welvitro.virtserver.gen.resource.api.v3.LdapApi;
import com.welvitro.virtserver.gen.resource.api.v3.NotFoundException;
import com.welvitro.virtserver.resources.RequestUtil;
import com.welvitro.virtserver.resources.SvpServerResponse;
import com.welvitro.virtserver.resources.json.JsonOutput;
import com.welvitro.virtserver.resources.utils.YamlUtils;
import com.welvitro.virtserver.security.authentication.RequiresAuthentication;
import com.welvitro.virtserver.security.ldap.LdapProvider;
import com.welvitro.virtserver.security.roles.AllowedUsers;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/api/v3/ldap")
public class LdapResourceV3 extends LdapApi {
    /**
     * The %s receives the name of the missing parameter from getRequiredParameter.
     */
    private static final String noLdapItemMessage = "No LDAP item to change";
    private static final String credentialsHintMessage = "The provided parameters are not enough to test LDAP credentials. '%s' is needed.";

    private static final String newValuesKey = "newValues";
    private static final String canConnectKey = "canConnect";

    /**
     * Field names of requests and responses; setLdapSettings saves its overrides under different
     * keys.
     */
    private static final String providerUrlKey = "provider-url";
    private static final String domainKey = "domain";
    private static final String usernameKey = "username";
    private static final String passwordKey = "password";
    private static final String enabledKey = "enabled";

    private final VirtServerConfigurationContainer configContainer;

    @Inject
    public LdapResourceV3(VirtServerConfigurationContainer configContainer) {
        this.configContainer = configContainer;
    }

    @Override
    @RequiresAuthentication
    @AllowedUsers(Role.ADMIN)
    public Response getLdapSettings(SecurityContext securityContext, HttpServletRequest servletRequest) {
        try {
            Map<String, Object> ldapVals = new HashMap<>();
            // A null setting is returned as an empty string, so the JSON always has both fields.
            ldapVals.put(providerUrlKey, configContainer.getLdapProviderUrl() == null ? "": configContainer.getLdapProviderUrl());
            ldapVals.put(domainKey, configContainer.getLdapDomain() == null ? "" : configContainer.getLdapDomain());
            return SvpServerResponse.jsonOK(JsonOutput.output(ldapVals), Response.Status.OK.getStatusCode());
        } catch (Exception ex) {
            return SvpServerResponse.respond(ex);
        }

    }

    @Override
    @RequiresAuthentication
    @AllowedUsers(Role.ADMIN)
    public Response setLdapSettings(SecurityContext securityContext, HttpServletRequest servletRequest) {
        try {
            Map<String, Object> content = new HashMap<>();
            Map<String, Object> newVals = new HashMap<>();
            Map<String, Object> overrides = new HashMap<>();
            // Each field is applied only when it is present as a string; a missing or non-string
            // field leaves its setting unchanged, and the two fields are handled independently.
            Map<String, Object> ldapVals = RequestUtil.readProperties(servletRequest.getInputStream());

            Object providerUrl = ldapVals.get(providerUrlKey);
            if (providerUrl instanceof String) {
                configContainer.setLdapProviderUrl((String) providerUrl);
                // Echoes what the container holds after the set, not the raw request value.
                newVals.put(providerUrlKey, configContainer.getLdapProviderUrl());
                overrides.put("ldapProviderUrl", configContainer.getLdapProviderUrl());
            }

            Object domain = ldapVals.get(domainKey);
            if (domain instanceof String) {
                configContainer.setLdapDomain((String) domain);
                newVals.put(domainKey, configContainer.getLdapDomain());
                overrides.put("ldapDomain", configContainer.getLdapDomain());
            }

            // When neither field was usable nothing changed, so the request fails and no overrides
            // are written.
            if (newVals.isEmpty()) {
                return SvpServerResponse.respond(new IllegalArgumentException(noLdapItemMessage));
            } else {
                // Kept beside the configuration file, so the settings survive a restart.
                YamlUtils.saveOverrides(configContainer.getConfigFilePath(), overrides);
                content.put(newValuesKey, newVals);
                return SvpServerResponse.jsonOK(JsonOutput.output(content), Response.Status.OK.getStatusCode());
            }
        } catch (Exception ex) {
            return SvpServerResponse.respond(ex);
        }
    }

    /**
     * Rejects absent and non-string values alike, such as a numeric password, with a message
     * naming the parameter.
     */
    private String getRequiredParameter(String name, Map<String, Object> props) {
        Object obj = props.get(name);
        if (!(obj instanceof String)) {
            throw new IllegalArgumentException(String.format(credentialsHintMessage, name));
        }

        return (String)obj;
    }

    @Override
    @RequiresAuthentication
    @AllowedUsers(Role.ADMIN)
    public Response checkLdapCredentials(SecurityContext securityContext, HttpServletRequest servletRequest) throws NotFoundException {
        try {
            Map<String, Object> props = RequestUtil.readProperties(servletRequest.getInputStream());
            // The username is resolved before the password, so when both are missing the error
            // names the username.
            String user = buildQualifiedUsername(props);
            String password = getRequiredParameter(passwordKey, props);

            // A fresh provider for each check, initialized with the URL from this request; the
            // configured provider URL is not used here.
            LdapProvider provider = new LdapProvider();
            provider.initialize(getRequiredParameter(providerUrlKey, props));
            boolean canConnect = provider.isValidUser(user, password, false);
            Map<String, Object> content = new HashMap<>();
            content.put(canConnectKey, canConnect);

            return SvpServerResponse.jsonOK(JsonOutput.output(content), Response.Status.OK.getStatusCode());
        } catch (Exception ex) {
            return SvpServerResponse.respond(ex);
        }
    }

    private String buildQualifiedUsername(Map<String, Object> props) {
        String domain = configContainer.getLdapDomain();
        if (domain == null || domain.trim().isEmpty()) {
            return getRequiredParameter(usernameKey, props);
        }

        return domain.trim() + "\\" + getRequiredParameter(usernameKey, props);
    }

    /**
     * Enabled means the configured provider URL has content according to StringUtils.hasContent; a
     * null URL is first turned into "", which counts as disabled.
     */
    @Override
    public Response isLdapEnable(SecurityContext securityContext, HttpServletRequest servletRequest) {
        try {
            String providerUrl = configContainer.getLdapProviderUrl() == null ? "": configContainer.getLdapProviderUrl();
            boolean isEnabled = StringUtils.hasContent(providerUrl);
            Map<String, Object> content = new HashMap<>();
            content.put(enabledKey, isEnabled);
            return SvpServerResponse.jsonOK(JsonOutput.output(content), Response.Status.OK.getStatusCode());
        } catch (Exception ex) {
            return SvpServerResponse.respond(ex);
        }
    }
}
