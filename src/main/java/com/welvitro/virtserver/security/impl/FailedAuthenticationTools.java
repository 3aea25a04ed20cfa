/*
 * Tracks failed logins per user name and login source, and turns repeated failures into a timed
 * block stored through the blacklist DAO. Failures for names known to VirtServerUsers sit in one
 * in-memory list and failures for unknown names in another. Every public method is synchronized,
 * so the instance monitor guards both lists. processFailedAuthorization sends each failure to the
 * known or unknown path, and either path may throw a warning or a blocked exception.
 * handleValidUser answers whether a blacklist entry still bars a name from a source, and
 * filterBlacklist and cleanUnrecognizedUsers purge old state.
 */
package com.welvitro.virtserver.security.impl;

import com.eviware.soapui.support.MessageSupport;
import com.google.inject.Inject;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.virtserver.db.dao.BlackListDAO;
import com.welvitro.virtserver.db.model.BlackListEntry;
import com.welvitro.virtserver.db.users.VirtServerUsers;
import com.welvitro.virtserver.resources.model.LoginFailureStatistics;
import com.welvitro.virtserver.resources.model.VirtServerLoginSource;
import com.welvitro.virtserver.security.exceptions.UserIsBlockedException;
import com.welvitro.virtserver.security.exceptions.UserWillBeBlockedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class FailedAuthenticationTools {
    private static final int MILLIS_PER_SECOND = 1000;
    private static final int SECONDS_PER_MINUTE = 60;
    public static final int WARN_USER_AFTER_FAILED_ATTEMPTS = 3;
    public static final int MAXIMUM_LOGIN_ATTEMPTS = 5;

    /**
     * 10 × 60 × 1000 = 600,000 ms. A known-user record older than this is restarted rather than
     * counted further.
     */
    private static final int FAILURE_WINDOW_MILLIS = 10 * SECONDS_PER_MINUTE * MILLIS_PER_SECOND;

    private static final MessageSupport messages = MessageSupport.getMessages(FailedAuthenticationTools.class);

    /**
     * Records are matched by user name ignoring case and by the identical source constant. The
     * lists are never touched outside synchronized entry points.
     */
    private final List<LoginFailureStatistics> unknownUserFailures = new ArrayList<>();
    private final List<LoginFailureStatistics> knownUserFailures = new ArrayList<>();

    private BlackListDAO blackListDAO;
    /**
     * With a value of 0, processFailedAuthorization records nothing, and handleValidUser treats
     * every blacklist entry as expired.
     */
    private long lockoutMillis = 0;

    @Inject
    public FailedAuthenticationTools(ConfigurationContainer configurationContainer, BlackListDAO blackListDAO) {
        configure(blackListDAO, configurationContainer.getLockoutTimeout());
    }

    private void configure(BlackListDAO blackListDAO, long lockoutTimeoutMinutes) {
        this.blackListDAO = blackListDAO;
        // The minutes value is a long, so the product is computed in long arithmetic; for example,
        // 15 minutes gives 900,000 ms.
        lockoutMillis = lockoutTimeoutMinutes * SECONDS_PER_MINUTE * MILLIS_PER_SECOND;
    }

    /**
     * The result is false only when a source is given and its blacklist entry for this name is
     * younger than lockoutMillis. With a null source and the complexity mode off, the code falls
     * through with validUser still true.
     */
    public synchronized boolean handleValidUser(String userName, boolean blockingPolicyEnabled, VirtServerLoginSource virtServerLoginSource, boolean passwordComplexityModeEnabled) {
        boolean validUser = true;
        if (!blockingPolicyEnabled) {
            return true;
        }
        // With the password complexity mode on, a login with no source skips the blacklist check.
        if (virtServerLoginSource == null && passwordComplexityModeEnabled) {
            return true;
        }

        if (virtServerLoginSource != null) {
            BlackListEntry blackListEntry = blackListDAO.findOne(userName, virtServerLoginSource.getId());
            if (blackListEntry == null) {
                return true;
            }
            // An expired entry is deleted as a side effect. For example, with lockoutMillis
            // 900,000 and an entry 1,000,000 ms old, the row is removed and the login passes.
            if (new Date().getTime() - blackListEntry.getTimestamp() >= lockoutMillis) {
                blackListDAO.delete(blackListEntry.getUsername(), virtServerLoginSource.getId());
                return true;
            }

            validUser = false;
        }

        return validUser;
    }

    /**
     * The source must be non-null because its id is read at once; processFailedAuthorization
     * returns early on a null source.
     */
    private void recordKnownUserFailure(String userName, VirtServerLoginSource virtServerLoginSource, boolean automatedLogin) throws UserIsBlockedException, UserWillBeBlockedException {
        boolean userBlocked = blackListDAO.findOne(userName, virtServerLoginSource.getId()) != null;
        LoginFailureStatistics currentStatistics = null;
        if (!userBlocked) {
            boolean knownUserAttemptRecorded = false;
            // The loop walks a read-only view, so the list must not change inside it; the add and
            // the remove happen only after the loop.
            for (LoginFailureStatistics loginFailureStatistics : Collections.unmodifiableList(knownUserFailures)) {
                if (loginFailureStatistics.getUserName().equalsIgnoreCase(userName) && loginFailureStatistics.getSource() == virtServerLoginSource) {
                    knownUserAttemptRecorded = true;
                    // An expired window restarts the count at 1, and continue skips the warning
                    // and block checks for this failure.
                    if (new Date().getTime() - loginFailureStatistics.getFirstFailure().getTime() >= FAILURE_WINDOW_MILLIS) {
                        // failure window expired, start a new one
                        loginFailureStatistics.setFirstFailure(new Date());
                        loginFailureStatistics.setNumOfFailures(1);
                        continue;
                    }
                    // Once the count reaches MAXIMUM_LOGIN_ATTEMPTS it is no longer raised, so the
                    // equality checks below keep matching.
                    if (loginFailureStatistics.getNumOfFailures() < MAXIMUM_LOGIN_ATTEMPTS) {
                        // An automated login's failure is not counted. Clearing the flag makes any
                        // further matching entry in this pass count.
                        if (!automatedLogin) {
                            loginFailureStatistics.logNewFailure();
                        }
                        automatedLogin = false;
                    }
                    // The warning exception leaves the method at once, so the block check below is
                    // not reached on that failure.
                    if (loginFailureStatistics.getNumOfFailures() == WARN_USER_AFTER_FAILED_ATTEMPTS) {
                        throw new UserWillBeBlockedException(messages.get("FailedAuthenticationTools.User.Will.Be.Blocked", userName));
                    }
                    // At the fifth counted failure a blacklist row stamped with the current time
                    // is written. Its record is then removed after the loop, and
                    // UserIsBlockedException is thrown.
                    if (loginFailureStatistics.getNumOfFailures() == MAXIMUM_LOGIN_ATTEMPTS) {
                        currentStatistics = loginFailureStatistics;
                        blackListDAO.insert(userName, virtServerLoginSource.getId(), new Date().getTime());
                    }
                }
            }
            if (currentStatistics != null) {
                knownUserFailures.remove(currentStatistics);
                throw new UserIsBlockedException(messages.get("FailedAuthenticationTools.User.Is.Blocked", userName));
            } else if (!knownUserAttemptRecorded) {
                knownUserFailures.add(new LoginFailureStatistics(userName, virtServerLoginSource));
            }
        } else {
            // A blacklisted name inside its lockout is rejected again without counting. Once the
            // lockout has passed, the row is deleted and counting restarts with a fresh record.
            BlackListEntry userEntry = blackListDAO.findOne(userName, virtServerLoginSource.getId());
            long blockedTime = new Date().getTime() - userEntry.getTimestamp();
            if (blockedTime < lockoutMillis) {
                throw new UserIsBlockedException(messages.get("FailedAuthenticationTools.User.Is.Blocked", userName));
            } else {
                currentStatistics = new LoginFailureStatistics(userName, virtServerLoginSource);
                blackListDAO.delete(userName, virtServerLoginSource.getId());
                knownUserFailures.add(currentStatistics);
            }
        }
    }

    /**
     * No blacklist row is written for unknown names; the block exists only as the thrown
     * exception. Both checks compare the count read before logNewFailure, so each fires one
     * failure after the stored count first reaches its threshold.
     */
    private void recordUnknownUserFailure(String userName, VirtServerLoginSource virtServerLoginSource) throws UserIsBlockedException, UserWillBeBlockedException {
        boolean unknownUserAttemptRecorded = false;
        // On an empty list, a record for this name is added first so that the loop below finds it
        // and logs the failure.
        if (unknownUserFailures.isEmpty()) {
            unknownUserFailures.add(new LoginFailureStatistics(userName, virtServerLoginSource));
        }

        for (LoginFailureStatistics loginFailureStatistics : unknownUserFailures) {
            if (loginFailureStatistics.getUserName().equalsIgnoreCase(userName) && loginFailureStatistics.getSource() == virtServerLoginSource) {
                unknownUserAttemptRecorded = true;
                int numOfFailures = loginFailureStatistics.getNumOfFailures();
                loginFailureStatistics.logNewFailure();
                if (numOfFailures == WARN_USER_AFTER_FAILED_ATTEMPTS) {
                    throw new UserWillBeBlockedException(messages.get("FailedAuthenticationTools.User.Will.Be.Blocked", userName));
                }
                if (numOfFailures == MAXIMUM_LOGIN_ATTEMPTS) {
                    throw new UserIsBlockedException(messages.get("FailedAuthenticationTools.User.Is.Blocked", userName));
                }
            }
        }
        // A name seen for the first time gets a record that already holds one logged failure.
        if (!unknownUserAttemptRecorded) {
            LoginFailureStatistics loginFailureStatistics = new LoginFailureStatistics(userName, virtServerLoginSource);
            loginFailureStatistics.logNewFailure();
            unknownUserFailures.add(loginFailureStatistics);
        }
    }

    /**
     * Nothing is recorded for a null source, a null name or a lockout of 0. The VirtServerUsers
     * registry decides which path counts the failure.
     */
    public synchronized void processFailedAuthorization(String userName, VirtServerLoginSource virtServerLoginSource, boolean automatedLogin) throws UserIsBlockedException, UserWillBeBlockedException {
        if (virtServerLoginSource == null) {
            return;
        }
        if (lockoutMillis == 0 || userName == null) {
            return;
        }

        if (VirtServerUsers.getInstance().doesUserExist(userName)) {
            recordKnownUserFailure(userName, virtServerLoginSource, automatedLogin);
        } else {
            recordUnknownUserFailure(userName, virtServerLoginSource);
        }
    }

    public synchronized void cleanUnrecognizedUsers() {
        unknownUserFailures.clear();
    }

    /**
     * Expired blacklist rows are found by age above lockoutMillis. This test is strict, unlike the
     * at-least test in handleValidUser.
     */
    public synchronized void filterBlacklist() {
        blackListDAO.findAll().stream()
                .filter(p -> new Date().getTime() - p.getTimestamp() > lockoutMillis)
                .collect(Collectors.toList())
                .forEach(p -> blackListDAO.delete(p.getUsername(), p.getSourceId()));

        // The matches are collected before removal so that knownUserFailures is not changed while
        // its own stream runs. The age is measured against lockoutMillis, not against the failure
        // window.
        knownUserFailures.stream()
                .filter(p -> new Date().getTime() - p.getFirstFailure().getTime() > lockoutMillis)
                .collect(Collectors.toList())
                .forEach(p -> knownUserFailures.remove(p));
    }
}
