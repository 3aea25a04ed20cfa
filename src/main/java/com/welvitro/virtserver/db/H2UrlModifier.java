/*
 * Splits the url on semicolons and walks the parts. It drops MV_STORE settings and any
 * DB_CLOSE_DELAY or DB_CLOSE_ON_EXIT whose value differs from the wanted one, then joins the parts
 * back. Two flags record whether each of the two close parameters must be appended at the end:
 * true when the parameter was removed or never present, false when the user's matching value
 * stayed in place.
 */
package com.welvitro.virtserver.db;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reconfigures H2 jdbc urls: DB_CLOSE_DELAY and DB_CLOSE_ON_EXIT are set to our own values (overriding user
 * settings) and any MV_STORE parameter is removed. Non-H2 urls are returned unchanged.
 */
public class H2UrlModifier {

    private static final String CLOSE_DELAY_PARAM = "DB_CLOSE_DELAY";
    private static final String CLOSE_ON_EXIT_PARAM = "DB_CLOSE_ON_EXIT";
    private static final String MV_STORE_PARAM = "MV_STORE";

    private static final String JDBC_H2_PREFIX = "jdbc:h2:";

    private static final String OVERRIDE_WARNING = "User specified jdbc parameter {} is going to be reconfigured by VirtServer. Setting it to {}.";
    private static final Logger logger = LoggerFactory.getLogger(H2UrlModifier.class);

    /**
     * The prefix test ignores case. Example: "jdbc:h2:~/db;DB_CLOSE_DELAY=5;MV_STORE=FALSE" with
     * isCliMode false and closeDelay -1 loses both of its parameters and becomes
     * "jdbc:h2:~/db;DB_CLOSE_ON_EXIT=FALSE;DB_CLOSE_DELAY=-1".
     */
    public String reconfigure(String dbUrl, boolean isCliMode, int closeDelay) {
        if (!dbUrl.toLowerCase(Locale.ROOT).startsWith(JDBC_H2_PREFIX)) {
            return dbUrl;
        }
        ArrayList<String> params = Lists.newArrayList(dbUrl.split(";"));
        applyParameters(params, isCliMode, closeDelay);
        return String.join(";", params);
    }

    private void applyParameters(List<String> params, boolean isCliMode, int closeDelay) {
        boolean addCloseDelayFlag = true;
        boolean addCloseOnExitFlag = true;
        // The wanted close-on-exit value is "TRUE" in CLI mode and "FALSE" otherwise. It is
        // compared to the user's value ignoring case, while the delay is compared as an exact
        // string.
        String closeOnExit = Boolean.toString(isCliMode).toUpperCase(Locale.ROOT);
        String dataCloseDelay = Integer.toString(closeDelay);

        Iterator<String> iterator = params.iterator();
        while (iterator.hasNext()) {
            String param = iterator.next();
            // Parts without an "=" (including the leading "jdbc:h2:..." part) and parts that do
            // not split into exactly one key and one value, such as "A=B=C", are kept unchanged.
            if (param.contains("=")) {
                String[] keyValue = param.split("=");
                if (keyValue.length == 2) {
                    String key = keyValue[0];
                    String value = keyValue[1];
                    if (key.equalsIgnoreCase(CLOSE_DELAY_PARAM)) {
                        addCloseDelayFlag = reconfigureCloseDelay(dataCloseDelay, iterator, value);
                    } else if (key.equalsIgnoreCase(CLOSE_ON_EXIT_PARAM)) {
                        addCloseOnExitFlag = reconfigureCloseOnExit(closeOnExit, iterator, value);
                    } else if (key.equalsIgnoreCase(MV_STORE_PARAM)) {
                        //any MV_STORE param is removed
                        iterator.remove();
                    }
                }
            }
        }
        //add back changes outside iterator, because that throws ConcurrentModificationException
        addParameter(params, addCloseOnExitFlag, CLOSE_ON_EXIT_PARAM, closeOnExit);
        // Appended parameters come after all kept parts, close-on-exit first and then close delay.
        addParameter(params, addCloseDelayFlag, CLOSE_DELAY_PARAM, dataCloseDelay);
    }

    private void addParameter(List<String> params, boolean needsUpdateFlag, String parameterName, String value) {
        if (needsUpdateFlag) {
            params.add(parameterName + "=" + value);
        }
    }

    /**
     * Returns true when the user's value differs: the part is removed and must be appended with
     * the wanted value. Returns false when it already matches and the part is kept where it is.
     */
    private boolean reconfigureCloseOnExit(String closeOnExit, Iterator<String> iterator, String value) {
        if (!value.equalsIgnoreCase(closeOnExit)) {
            logger.warn(OVERRIDE_WARNING, CLOSE_ON_EXIT_PARAM, closeOnExit);
            iterator.remove();
            return true;
        }
        return false;
    }

    /**
     * Same contract as reconfigureCloseOnExit, but the match is case-sensitive, so "-1" matches -1
     * while any other text for the same number does not.
     */
    private boolean reconfigureCloseDelay(String dataCloseDelay, Iterator<String> iterator, String param) {
        if (!param.equals(dataCloseDelay)) {
            logger.warn(OVERRIDE_WARNING, CLOSE_DELAY_PARAM, dataCloseDelay);
            iterator.remove();
            return true;
        }
        return false;
    }

}
