/*
 * Maps the raw client identification header onto a fixed set of client kinds, and maps those kinds
 * onto the token client categories under which tokens are stored. from picks the kind by prefix or
 * exact match, and convert folds the kinds into fewer categories.
 */
package com.welvitro.virtserver.security;

import com.welvitro.virtserver.db.tokens.TokenClient;

public enum ClientHeader {
    UNKNOWN("Unknown"),
    SERVICEV_AUTO("ServiceVAuto"),
    SERVICEV("ServiceV"),
    WEB("Web"),
    WEB_AUTO("WebAuto"),
    CLI("CLI"),
    OLD_CLIENT("OldVersion"),
    ;

    private String value;

    ClientHeader(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Expects a non-null header. CLI, WebAuto, ServiceVAuto and OldVersion match as prefixes,
     * while Web and ServiceV match only exactly. So "CLI-2" gives CLI, but "Web2" falls through to
     * UNKNOWN.
     */
    public static ClientHeader from(final String clientHeader){
        if (clientHeader.startsWith(CLI.getValue())){
            return CLI;
        } else if (clientHeader.startsWith(WEB_AUTO.getValue())){
            return WEB_AUTO;
        } else if (clientHeader.equals(WEB.getValue())){
            return WEB;
        } else if (clientHeader.startsWith(SERVICEV_AUTO.getValue())){
            return SERVICEV_AUTO;
        } else if (clientHeader.equals(SERVICEV.getValue())){
            return SERVICEV;
        } else if (clientHeader.startsWith(OLD_CLIENT.getValue())){
            return OLD_CLIENT;
        }
        return UNKNOWN;
    }

    /**
     * UNKNOWN and OLD_CLIENT both end up as CUSTOM_CLIENT.
     */
    public static TokenClient convert(ClientHeader clientHeader){
        switch (clientHeader){
            case CLI:
                return TokenClient.CLI;
            case WEB:
            case WEB_AUTO:
                return TokenClient.WEB;
            case SERVICEV_AUTO:
            case SERVICEV:
                return TokenClient.SERVICEV;
            default:
                return TokenClient.CUSTOM_CLIENT;
        }
    }
}
