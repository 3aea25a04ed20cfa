package com.welvitro.readyapi.license.events;

/**
 * Posted after the licence server settings changed.
 */
public class LicenseConfigurationUpdatedMessage {
}
