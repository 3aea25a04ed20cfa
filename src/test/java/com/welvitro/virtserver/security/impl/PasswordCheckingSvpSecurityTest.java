/*
 * Calls PasswordCheckingSvpSecurity.validateToken with proxy requests for an unknown user and
 * records the simple name of each outcome. The BlackListDAO is a proxy, too, and a latch makes the
 * logins wait for the cleanup that starts with the object. The expected list shows that the third
 * failure from the Web client draws UserWillBeBlockedException, while the Other client's failure
 * adds nothing to the Web count.
 */
package com.welvitro.virtserver.security.impl;

import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.virtserver.VirtServerUsers;
import com.welvitro.virtserver.db.dao.BlackListDAO;
import com.welvitro.virtserver.security.exceptions.InvalidAccessTokenException;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PasswordCheckingSvpSecurityTest {
    @TempDir
    Path dir;

    /** A failed login of an unknown user answers with the simple name of what it throws. */
    private static String failedLogin(PasswordCheckingSvpSecurity security, String client) {
        // The credentials are "nobody:wrong", for a user that does not exist.
        String auth = "Basic " + Base64.getEncoder().encodeToString("nobody:wrong".getBytes(StandardCharsets.UTF_8));
        // getHeaders yields the one client value. Every other method, including getHeader, returns
        // the Basic header string.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(PasswordCheckingSvpSecurityTest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> method.getName().equals("getHeaders")
                        ? Collections.enumeration(List.of(client)) : auth);
        try {
            // Returns "accepted" only if no exception is thrown.
            security.validateToken(request);
            return "accepted";
        } catch (InvalidAccessTokenException e) {
            // The expected list needs "UserWillBeBlockedException" from this catch, so that class
            // must extend InvalidAccessTokenException.
            return e.getClass().getSimpleName();
        }
    }

    @Test
    void anUnknownUserIsWarnedOnTheThirdFailureFromOneClient() throws Exception {
        String home = System.getProperty("user.home");
        // user.home is redirected only while VirtServerUsers initializes, with the .readyapi
        // directory created first.
        System.setProperty("user.home", dir.toString());
        try {
            Files.createDirectories(dir.resolve(".readyapi"));
            VirtServerUsers.initialize("users.properties");
        } finally {
            System.setProperty("user.home", home);
        }
        ConfigurationContainer config = new ConfigurationContainer();
        // A lockout timeout of 10 is set before the security object reads the config.
        config.setLockoutTimeout(10);
        // the cleanup that starts with the object reads findAll; the logins wait until it has run
        CountDownLatch cleanedUp = new CountDownLatch(1);
        // findAll opens the latch and returns an empty list. Every other method returns null,
        // which serves void methods and object returns.
        BlackListDAO blackList = (BlackListDAO) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BlackListDAO.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("findAll")) {
                        return null;
                    }
                    cleanedUp.countDown();
                    return List.of();
                });
        PasswordCheckingSvpSecurity security = new PasswordCheckingSvpSecurity(config, blackList);
        // The logins start only once findAll has run.
        cleanedUp.await();

        List<String> results = new ArrayList<>();
        // The Web failures are counted 1, 2, 3 and 4, with Other in between. Only the third Web
        // failure, at the fourth position, gets the block warning; the fourth Web failure is a
        // plain failure again.
        for (String client : List.of("Web", "Web", "Other", "Web", "Web")) {
            results.add(failedLogin(security, client));
        }
        // the unrecognized client counts toward no source
        assertEquals(List.of("InvalidAccessTokenException", "InvalidAccessTokenException", "InvalidAccessTokenException",
                "UserWillBeBlockedException", "InvalidAccessTokenException"), results);
    }
}
