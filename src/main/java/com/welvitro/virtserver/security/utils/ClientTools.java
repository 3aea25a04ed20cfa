/*
 * Static helpers for login requests: they map the client-type header to a login source, decide
 * whether a login is reported to analytics, pick the header for a request, and build credentials
 * for old clients.
 */
package com.welvitro.virtserver.security.utils;

import com.eviware.soapui.support.MessageSupport;
import com.eviware.soapui.support.StringUtils;
import com.welvitro.analytics.Analytics;
import com.welvitro.analytics.impl.events.editor.virtserver.VirtServerLoginEvent;
import com.welvitro.virtserver.resources.model.VirtServerLoginSource;
import com.welvitro.virtserver.security.ClientHeader;
import com.welvitro.virtserver.security.exceptions.BadRequestException;

public class ClientTools {

    private static final MessageSupport messages = MessageSupport.getMessages(ClientTools.class);

    public static final String AUTH_OPTION_HEADER_KEY = "Client";
    public static final String SUCCESSFUL_LOGIN_PARAMETER = "Successful";
    public static final String LOCKED_LOGIN_PARAMETER = "Locked";
    public static final String FAILED_LOGIN_PARAMETER = "Failed";

    /**
     * The automated web and ServiceV headers map to the same source as their manual counterparts,
     * and any other header yields null.
     */
    public static VirtServerLoginSource fromHeader(ClientHeader header) {
        switch (header) {
            case CLI:
                return VirtServerLoginSource.CLI;
            case WEB_AUTO:
            case WEB:
                return VirtServerLoginSource.WEB;
            case SERVICEV_AUTO:
            case SERVICEV:
                return VirtServerLoginSource.SERVICE_V;
            case OLD_CLIENT:
                return VirtServerLoginSource.OLD_VERSIONS;
        }
        return null;
    }

    /**
     * Only the two automated variants are excluded from analytics.
     */
    public static boolean needAnalytics(ClientHeader header) {
        switch (header) {
            case WEB_AUTO:
            case SERVICEV_AUTO:
                return false;
        }
        return true;
    }

    /**
     * A missing header is tolerated only for a basic token and then means OLD_CLIENT; any other
     * token without the header is a bad request.
     */
    public static ClientHeader getClientHeader(boolean isBasicToken, String clientTypeHeader) throws BadRequestException {
        ClientHeader clientHeader = ClientHeader.OLD_CLIENT;
        if (StringUtils.hasContent(clientTypeHeader)) {
            clientHeader = ClientHeader.from(clientTypeHeader);
        } else if (!isBasicToken) {
            throw new BadRequestException(messages.get("ClientTools.Bad.Request.Error"));
        }
        return clientHeader;
    }

    /**
     * A token that is not in basic form is taken whole as the password of the fixed user
     * "defaultUser".
     */
    public static BasicCredentials getOldBasicModeCredentials(String token) {
        BasicCredentials credentials;
        if (BasicAuthorizationTools.isBasicToken(token)) {
            credentials = BasicAuthorizationTools.getCredentials(token);
        } else {
            credentials = new BasicCredentials("defaultUser", token);
        }
        return credentials;
    }

    /**
     * Logins of automated clients and of old clients are not tracked.
     */
    public static void sendVirtServerLoginResultAnalytics(String status, boolean automatedLogin, boolean oldClient) {
        if (automatedLogin || oldClient) {
            return;
        }
        Analytics.getAnalyticsManager().trackEvent(new VirtServerLoginEvent(status));
    }
}
