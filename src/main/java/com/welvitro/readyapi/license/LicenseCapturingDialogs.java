/*
 * Console dialogs that still show every message through the parent class and also keep
 * license-related text in a buffer. getErrors then returns that text as one newline-separated
 * string.
 */
package com.welvitro.readyapi.license;

import com.eviware.soapui.support.ConsoleDialogs;

import java.awt.Dimension;

public class LicenseCapturingDialogs extends ConsoleDialogs {

    private final StringBuilder errors = new StringBuilder();

    @Override
    public void showExtendedInfo(String title, String headerText, String details, Dimension size) {
        super.showExtendedInfo(title, headerText, details, size);
        // Only extended info titled exactly "License error" is captured, and its details are kept
        // rather than its header.
        if ("License error".equals(title)) {
            append(details);
        }
    }

    @Override
    public void showInfoMessage(String message, String title) {
        super.showInfoMessage(message, title);
        // Matches titles containing "licens" in any case, such as "Licensing" or "LICENSE".
        if (title.toLowerCase().contains("licens")) {
            append(message);
        }
    }

    @Override
    public void showInfoMessage(String message) {
        super.showInfoMessage(message);
        if (message.toLowerCase().contains("licens")) {
            append(message);
        }
    }


    @Override
    public void showErrorMessage(String message) {
        super.showErrorMessage(message);
        // Error messages are captured whatever their text.
        append(message);
    }

    /**
     * Adds a newline only before entries after the first, so messages A then B give "A\nB" with no
     * leading or trailing break.
     */
    private void append(String message) {
        if (errors.length() > 0) {
            errors.append('\n');
        }
        errors.append(message);
    }

    /**
     * Removes only the first footer match, together with the rest of that line, because .* does
     * not cross newlines.
     */
    public String getErrors() {
        // Strip the support contact footer from the collected messages
        return errors.toString().replaceFirst(" Please contact <a href=\"https://support.welvitro.com\">SmartBear Support</a> for help.*", "");
    }

}
