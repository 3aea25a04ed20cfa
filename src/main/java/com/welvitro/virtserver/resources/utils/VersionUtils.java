/*
 * Compares dotted numeric version strings part by part to tell whether a new version is higher
 * than the current one.
 */
package com.welvitro.virtserver.resources.utils;

import com.eviware.soapui.support.MessageSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionUtils {
    private static final Logger logger = LoggerFactory.getLogger(VersionUtils.class);
    private static final MessageSupport messages = MessageSupport.getMessages(VersionUtils.class);

    public static boolean isNewVersionGreaterThanCurrentVersion(String currentVersion, String newVersion) {
        if (currentVersion.equals(newVersion)) {
            return false;
        }

        String delimiter = "-";
        // Only the current version loses its suffix: "1.2.0-SNAPSHOT" becomes "1.2.0", while a
        // hyphen in the new version reaches Integer.parseInt and ends in the catch.
        if (currentVersion.contains(delimiter)) {
            currentVersion = currentVersion.substring(0, currentVersion.indexOf(delimiter));
        }

        String[] currentVersionParts = currentVersion.split("\\.");
        String[] newVersionParts = newVersion.split("\\.");

        int length = Math.max(currentVersionParts.length, newVersionParts.length);

        try {
            for (int i = 0; i < length; i++) {
                // A missing part counts as 0, so "1.2" against "1.2.0" finds no difference and
                // returns false. For "1.2.3" against "1.10.0", the second parts give 10 > 2, so
                // the result is true.
                int currentPart = i < currentVersionParts.length
                        ? Integer.parseInt(currentVersionParts[i])
                        : 0;

                int newPart = i < newVersionParts.length
                        ? Integer.parseInt(newVersionParts[i])
                        : 0;

                if (newPart > currentPart) {
                    return true;
                }

                if (newPart < currentPart) {
                    return false;
                }
            }
        } catch (NumberFormatException e) {
            logger.error(messages.get("VersionUtils.Compare.Versions.NumberFormatException"));
        }

        return false;
    }
}
