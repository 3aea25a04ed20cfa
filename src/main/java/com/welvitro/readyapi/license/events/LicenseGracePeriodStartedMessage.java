package com.welvitro.readyapi.license.events;

/**
 * Posted when a licence grace period starts.
 */
public class LicenseGracePeriodStartedMessage {
}
