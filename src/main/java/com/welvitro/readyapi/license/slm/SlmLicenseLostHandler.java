/*
 * Overrides the lost-license exit and prompt hooks so that both only write to the license log:
 * exit logs "License Lost" and promptForLicense logs the message it is given.
 */
package com.welvitro.readyapi.license.slm;

import com.welvitro.ready.license.slm.SlmConsts;
import com.welvitro.ready.license.slm.tokens.DefaultLicenseLostHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlmLicenseLostHandler extends DefaultLicenseLostHandler {
    private static final Logger LOG = LoggerFactory.getLogger(SlmConsts.LICENSE_LOG_NAME);

    @Override
    public void exit() {
        LOG.info("License Lost");
    }

    @Override
    public void promptForLicense(String message) {
        LOG.info(message);
    }
}
