/* Stand-in for the vendor framework's ConsoleDialogs: dialogs of a headless process, written to the log. */
package com.eviware.soapui.support;

import com.eviware.x.dialogs.XDialogs;

import java.awt.Dimension;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsoleDialogs implements XDialogs {

    private static final Logger LOG = LoggerFactory.getLogger(ConsoleDialogs.class);

    @Override
    public void showExtendedInfo(String title, String headerText, String details, Dimension size) {
        LOG.info("{}: {}\n{}", title, headerText, details);
    }

    @Override
    public void showInfoMessage(String message, String title) {
        LOG.info("{}: {}", title, message);
    }

    @Override
    public void showInfoMessage(String message) {
        LOG.info(message);
    }

    @Override
    public void showErrorMessage(String message) {
        LOG.error(message);
    }
}
