/*
 * Holds the LDAP provider URL and domain bound from the "ldapProviderUrl" and "ldapDomain" YAML
 * keys, and reports LDAP as usable only when both values are present.
 */
package com.welvitro.virtserver.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang.StringUtils;

public class LdapSettings {
    @JsonProperty("ldapProviderUrl")
    private String providerUrl;
    @JsonProperty("ldapDomain")
    private String ldapDomain;

    public String getProviderUrl() {
        return providerUrl;
    }

    public String getLdapDomain() {
        return ldapDomain;
    }

    public void setProviderUrl(String providerUrl) {
        this.providerUrl = providerUrl;
    }

    public void setLdapDomain(String ldapDomain) {
        this.ldapDomain = ldapDomain;
    }

    /**
     * A null, empty or whitespace-only value in either field makes this false, so a domain without
     * a URL counts as not configured.
     */
    public boolean isConfigured() {
        return StringUtils.isNotBlank(ldapDomain) && StringUtils.isNotBlank(providerUrl);
    }
}
