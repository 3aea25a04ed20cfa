package com.welvitro.virtserver.security.ldap;

import com.eviware.soapui.support.StringUtils;
import com.welvitro.virtserver.db.users.VirtServerUsers;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks credentials by a simple bind against the configured LDAP server (JNDI). With no URL set,
 * LDAP is off and every check fails.
 */
public class LdapProvider {
    private static final Logger LOG = LoggerFactory.getLogger(LdapProvider.class);

    private String providerUrl;

    public void initialize(String providerUrl) {
        this.providerUrl = providerUrl;
    }

    /**
     * True when the server accepts the bind. With registerUser set, a login the user store does
     * not know yet is added to it as an LDAP user. An empty password is refused: the server would
     * take it as an anonymous bind.
     */
    public boolean isValidUser(String user, String password, boolean registerUser) {
        if (!StringUtils.hasContent(providerUrl) || !StringUtils.hasContent(user) || !StringUtils.hasContent(password)) {
            return false;
        }
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, providerUrl);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, user);
        env.put(Context.SECURITY_CREDENTIALS, password);
        try {
            new InitialDirContext(env).close();
        } catch (NamingException e) {
            LOG.info("LDAP authentication of {} failed: {}", user, e.getMessage());
            return false;
        }
        if (registerUser && !VirtServerUsers.getInstance().doesUserExist(user)) {
            VirtServerUsers.getInstance().addLdapUser(user);
        }
        return true;
    }
}
