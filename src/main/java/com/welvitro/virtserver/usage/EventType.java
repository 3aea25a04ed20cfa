package com.welvitro.virtserver.usage;

/**
 * Usage event types; eventType is the value sent to the usage server.
 */
public enum EventType {
    SERVER_START("SERVER_START"),
    SERVER_STOP("SERVER_STOP"),
    SERVER_HB("SERVER_HB"),
    VIRT_START("VIRT_START"),
    VIRT_STOP("VIRT_STOP"),
    VIRT_AUTOSTART("VIRT_AUTOSTART"),
    VIRT_DEPLOY("VIRT_DEPLOY"),
    VIRT_UNDEPLOY("VIRT_UNDEPLOY");

    public final String eventType;

    EventType(String eventType) {
        this.eventType = eventType;
    }
}
