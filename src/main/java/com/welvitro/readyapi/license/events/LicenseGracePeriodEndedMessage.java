package com.welvitro.readyapi.license.events;

/**
 * Posted when a licence grace period runs out.
 */
public class LicenseGracePeriodEndedMessage {
}
