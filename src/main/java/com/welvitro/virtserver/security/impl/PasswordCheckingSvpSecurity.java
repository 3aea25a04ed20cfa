/*
 * Authenticates requests with HTTP Basic credentials checked against VirtServerUsers and locks out
 * repeated failures per user and per client source. validateToken(HttpServletRequest) turns the
 * Client header into a login source and an automated flag, delegates to validateToken(String) and
 * reports the outcome to analytics. On failure, checkLockout counts attempts in memory; an
 * existing user who reaches five failures within ten minutes gets a blacklist row and is refused,
 * even with the right password, until the configured lockout minutes pass. The per-request fields
 * are instance state, so every entry point and the twelve-hourly cleanup task lock the instance.
 */
package com.welvitro.virtserver.security.impl;

import com.eviware.soapui.support.MessageSupport;
import com.google.inject.Inject;
import com.welvitro.analytics.Analytics;
import com.welvitro.analytics.impl.events.editor.virtserver.VirtServerLoginEvent;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.virtserver.VirtServerUsers;
import com.welvitro.virtserver.db.dao.BlackListDAO;
import com.welvitro.virtserver.db.model.BlackListEntry;
import com.welvitro.virtserver.resources.model.LoginFailureStatistics;
import com.welvitro.virtserver.resources.model.VirtServerLoginSource;
import com.welvitro.virtserver.security.exceptions.BadRequestException;
import com.welvitro.virtserver.security.exceptions.InvalidAccessTokenException;
import com.welvitro.virtserver.security.SvpSecurity;
import com.welvitro.virtserver.security.exceptions.UserIsBlockedException;
import com.welvitro.virtserver.security.exceptions.UserWillBeBlockedException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;

public class PasswordCheckingSvpSecurity implements SvpSecurity {
    public static final String BASIC_PREFIX = "Basic ";
    private static final MessageSupport messages = MessageSupport.getMessages(PasswordCheckingSvpSecurity.class);
    /**
     * 600000 ms is ten minutes, measured from the first failure of a run.
     */
    private static final int FAILURE_WINDOW_MILLIS = 600000;
    private static final int MAX_FAILURES = 5;
    /**
     * The failure that brings a count to 3 raises a warning; the one that brings it to 5 blocks
     * the user.
     */
    private static final int WARNING_FAILURES = 3;
    private static final int MILLIS_PER_SECOND = 1000;
    private static final int SECONDS_PER_MINUTE = 60;

    private static final String CLIENT_HEADER = "Client";
    private static final String SERVICE_V_AUTO_PREFIX = "ServiceVAuto";
    private static final String SERVICE_V_PREFIX = "ServiceV";
    private static final String WEB_PREFIX = "Web"; //Web GUI
    private static final String WEB_AUTO_PREFIX = "WebAuto"; //Web GUI Autologin
    private static final String CLI_PREFIX = "CLI"; //CLI tool
    private static final String OLD_VERSION_PREFIX = "OldVersion";

    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String SUCCESSFUL_STATUS = "Successful";
    private static final String LOCKED_STATUS = "Locked";
    private static final String FAILED_STATUS = "Failed";


    private final ConfigurationContainer configuration;
    /**
     * Failures of names that exist in VirtServerUsers; the unknown-user list is cleared wholesale
     * by the cleanup task.
     */
    private List<LoginFailureStatistics> knownUserFailures = new ArrayList<>();
    private List<LoginFailureStatistics> unknownUserFailures = new ArrayList<>();
    private final BlackListDAO blackListDao;
    private VirtServerLoginSource loginSource;
    /**
     * Set per request by applyClientType; an automated failure does not raise a known user's count
     * and is not sent to analytics.
     */
    private boolean automatedLogin;

    @Inject
    public PasswordCheckingSvpSecurity(ConfigurationContainer configuration,
                                       BlackListDAO blackListDao) {
        this.configuration = configuration;
        this.blackListDao = blackListDao;
        this.automatedLogin = false;
        ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1, runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });
        // Runs once at construction, then every 12 hours, on a daemon thread.
        executorService.scheduleAtFixedRate(new EmptyFailedAttemptsTask(), 0, 12, TimeUnit.HOURS);

    }

    @Override
    public synchronized String validateToken(HttpServletRequest request) throws InvalidAccessTokenException {
        String validateUsername = null;
        // Any Client header selects this path, and only its first value is used.
        if (request.getHeaders(CLIENT_HEADER).hasMoreElements()) {
            try {
                applyClientType(request.getHeaders(CLIENT_HEADER).nextElement());
                validateUsername = this.validateToken(request.getHeader(AUTHORIZATION_HEADER));
                trackLogin(SUCCESSFUL_STATUS, automatedLogin);
            } catch (UserIsBlockedException e) {
                trackLogin(LOCKED_STATUS, automatedLogin);
                throw e;
            } catch (InvalidAccessTokenException e) {
                trackLogin(FAILED_STATUS, automatedLogin);
                throw e;
            }
        } else if (configuration.isOldVersionsCompatibility()) {
            // Old-version requests are never tracked in analytics and never counted toward a
            // lockout.
            applyClientType(OLD_VERSION_PREFIX);
            validateUsername = this.validateToken(request.getHeader(AUTHORIZATION_HEADER));
        } else {
            throw new BadRequestException(messages.get("DeploymentResourceV2.Bad.Request.Error"));
        }
        return validateUsername;
    }


    @Override
    public synchronized String validateToken(String token) throws InvalidAccessTokenException {
        String validateUsername = null;
        // check access token
        if (token != null && token.length() >= BASIC_PREFIX.length() && token.substring(0, BASIC_PREFIX.length()).equalsIgnoreCase(BASIC_PREFIX)) {
            byte[] array = Base64.decodeBase64(token.substring(BASIC_PREFIX.length()).getBytes());

            String userNamePass = new String(array);
            // The split is at the first colon, so "a:b:c" gives user "a" and password "b:c"; a
            // username cannot contain a colon.
            int index = userNamePass.indexOf(":");
            if (index > -1) {
                String userName = userNamePass.substring(0, index);
                // Recorded before the password check so checkLockout can count a wrong password
                // for this name; with no colon it stays null and nothing is counted.
                validateUsername = userName;
                String plainPassword = userNamePass.substring(index + 1);
                if (VirtServerUsers.checkPasswordForUser(userName, plainPassword)) {
                    // With no recognised source, a correct password is accepted only in complexity
                    // mode; otherwise it falls through to the final failure.
                    if ((loginSource == null) && configuration.isPasswordComplexityModeEnabled()) {
                        return userName;
                    }
                    if (loginSource == VirtServerLoginSource.OLD_VERSIONS) {
                        return userName;
                    }
                    if (loginSource != null) {
                        BlackListEntry blackListEntry = blackListDao.findOne(userName, loginSource.getId());
                        if (blackListEntry == null) {
                            return userName;
                        } else {
                            long currentTime = new Date().getTime();
                            // The lockout is in minutes: 15 gives 15 * 60 * 1000 = 900000 ms.
                            // While that time has not passed, control falls through, and
                            // checkLockout finds the row and throws UserIsBlockedException.
                            if (currentTime - blackListEntry.getTimestamp() >= configuration.getLockoutTimeout() * SECONDS_PER_MINUTE * MILLIS_PER_SECOND) {
                                blackListDao.delete(blackListEntry.getUsername(), loginSource.getId());
                                return userName;
                            }
                        }
                    }
                }
            }
        } else {
            // A token without the Basic prefix is taken as a bare password for the fixed default
            // account; validateUsername stays null, so this failure is never counted.
            if (VirtServerUsers.checkPasswordForUser("defaultUser", token)) {
                return "defaultUser";
            }
        }
        if (loginSource != null && loginSource != VirtServerLoginSource.OLD_VERSIONS) {
            checkLockout(validateUsername, loginSource);
        }
        throw new InvalidAccessTokenException(messages.get("PasswordCheckingSvpSecurity.Authorization.Failure"));
    }

    private void checkLockout(String userName, VirtServerLoginSource source) throws UserIsBlockedException, UserWillBeBlockedException {
        // A lockout timeout of zero turns off counting and blocking.
        if (configuration.getLockoutTimeout() == 0) {
            return;
        }

        if (userName == null) {
            return;
        }
        // Existing users are blacklisted in the database; unknown names are counted only in
        // memory.
        if (VirtServerUsers.doesUserExist(userName)) {
            checkKnownUserLockout(userName, source);
        } else {
            checkUnknownUserLockout(userName, source);
        }
    }

    private void checkKnownUserLockout(String userName, VirtServerLoginSource source) throws UserIsBlockedException, UserWillBeBlockedException {
        // With no blacklist row, this failure is counted against the user's statistics for this
        // source.
        if (blackListDao.findOne(userName, source.getId()) == null) {
            boolean foundExistingEntry = false;
            LoginFailureStatistics toBlock = null;
            for (LoginFailureStatistics statistics : knownUserFailures) {
                if ((statistics.getUserName().equalsIgnoreCase(userName)) && statistics.getSource() == source) {
                    foundExistingEntry = true;
                    // Once the window has expired, the count restarts at 1 from now, and this
                    // failure raises neither a warning nor a block.
                    if ((new Date().getTime() - statistics.getFirstFailure().getTime()) >= FAILURE_WINDOW_MILLIS) {
                        statistics.setFirstFailure(new Date());
                        statistics.setNumOfFailures(1);
                    } else {
                        if (statistics.getNumOfFailures() < MAX_FAILURES) {
                            if (!automatedLogin) {
                                statistics.logNewFailure();
                            }
                            // Clearing the flag also means the trackLogin call in validateToken
                            // then reports this failure to analytics.
                            automatedLogin = false;
                        }
                        // The count is checked after it is raised, so the warning fires on the
                        // attempt that reaches 3 and the blacklist insert on the one that reaches
                        // 5.
                        if (statistics.getNumOfFailures() == WARNING_FAILURES) {
                            throw new UserWillBeBlockedException(messages.get("PasswordCheckingSvpSecurity.User.Will.Be.Blocked", userName));
                        }
                        if (statistics.getNumOfFailures() == MAX_FAILURES) {
                            toBlock = statistics;
                            blackListDao.insert(userName, source.getId(), new Date().getTime());
                        }
                    }
                }
            }
            if (toBlock != null) {
                // Removed after the loop, because removing an element while iterating would throw
                // ConcurrentModificationException.
                knownUserFailures.remove(toBlock);
                throw new UserIsBlockedException(messages.get("PasswordCheckingSvpSecurity.User.Is.Blocked", userName));
            }
            if (!foundExistingEntry) {
                knownUserFailures.add(new LoginFailureStatistics(userName, source));
            }
        } else {
            BlackListEntry blackListEntry = blackListDao.findOne(userName, source.getId());
            long currentTime = new Date().getTime();
            // An expired block is lifted here and counting restarts for the user, but this call
            // returns normally, so validateToken still throws the plain failure.
            if (currentTime - blackListEntry.getTimestamp() >= configuration.getLockoutTimeout() * SECONDS_PER_MINUTE * MILLIS_PER_SECOND) {
                LoginFailureStatistics statistics = new LoginFailureStatistics(userName, source);
                blackListDao.delete(userName, source.getId());
                knownUserFailures.add(statistics);
            } else {
                throw new UserIsBlockedException(messages.get("PasswordCheckingSvpSecurity.User.Is.Blocked", userName));

            }
        }
    }

    private void checkUnknownUserLockout(String userName, VirtServerLoginSource source) throws UserIsBlockedException, UserWillBeBlockedException {
        boolean foundExistingEntry = false;
        // The first failure of an unknown name is only recorded.
        if (unknownUserFailures.size() == 0) {
            unknownUserFailures.add(new LoginFailureStatistics(userName, source));
            return;
        }
        for (LoginFailureStatistics statistics : unknownUserFailures) {
            if ((statistics.getUserName().equalsIgnoreCase(userName)) && statistics.getSource() == source) {
                foundExistingEntry = true;
                statistics.logNewFailure();
                if (statistics.getNumOfFailures() == WARNING_FAILURES) {
                    throw new UserWillBeBlockedException(messages.get("PasswordCheckingSvpSecurity.User.Will.Be.Blocked", userName));
                } else if (statistics.getNumOfFailures() == MAX_FAILURES) {
                    // No blacklist row is written for unknown names; this exception alone reports
                    // the block.
                    throw new UserIsBlockedException(messages.get("PasswordCheckingSvpSecurity.User.Is.Blocked", userName));
                }
            }
        }
        if (!foundExistingEntry) {
            unknownUserFailures.add(new LoginFailureStatistics(userName, source));
        }
    }

    /**
     * Both fields are reset first, so a value matching no prefix leaves the source null: "CLI-x"
     * gives CLI, while "Web2" gives null because Web needs an exact match. ServiceVAuto is tested
     * with startsWith before the exact ServiceV test.
     */
    private void applyClientType(String type) {
        automatedLogin = false;
        loginSource = null;
        if (type.startsWith(CLI_PREFIX)) {
            automatedLogin = false;
            loginSource = VirtServerLoginSource.CLI;
        } else if (type.startsWith(WEB_AUTO_PREFIX)) {
            automatedLogin = true;
            loginSource = VirtServerLoginSource.WEB;
        } else if (type.equals(WEB_PREFIX)) {
            automatedLogin = false;
            loginSource = VirtServerLoginSource.WEB;
        } else if (type.startsWith(SERVICE_V_AUTO_PREFIX)) {
            automatedLogin = true;
            loginSource = VirtServerLoginSource.SERVICE_V;
        } else if (type.equals(SERVICE_V_PREFIX)) {
            automatedLogin = false;
            loginSource = VirtServerLoginSource.SERVICE_V;
        } else if (type.startsWith(OLD_VERSION_PREFIX)) {
            loginSource = VirtServerLoginSource.OLD_VERSIONS;
        }
    }

    private void trackLogin(String status, boolean automatedLogin) {
        // The parameter shadows the field; automated attempts are never reported.
        if (!automatedLogin) {
            Analytics.getAnalyticsManager().trackEvent(new VirtServerLoginEvent(status));
        }
    }

    private class EmptyFailedAttemptsTask extends TimerTask {
        @Override
        public final void run() {
            // Locking the outer instance keeps this cleanup from interleaving with validateToken.
            // Blacklist rows and known-user statistics older than the lockout timeout (not the
            // ten-minute window) are dropped, and all unknown-user counts are cleared. Each stream
            // is first collected into a list, so no collection changes while it is being streamed.
            synchronized (PasswordCheckingSvpSecurity.this) {
                blackListDao.findAll().stream()
                        .filter(entry -> (new Date().getTime() - entry.getTimestamp()) >
                                configuration.getLockoutTimeout() * SECONDS_PER_MINUTE * MILLIS_PER_SECOND)
                        .collect(Collectors.toList())
                        .forEach(entry -> blackListDao.delete(entry.getUsername(), entry.getSourceId()));
                knownUserFailures.stream()
                        .filter(entry -> (new Date().getTime() - entry.getFirstFailure().getTime()) > configuration.getLockoutTimeout() * SECONDS_PER_MINUTE * MILLIS_PER_SECOND)
                        .collect(Collectors.toList())
                        .forEach(entry -> knownUserFailures.remove(entry));
                unknownUserFailures.clear();
            }
        }
    }

}
