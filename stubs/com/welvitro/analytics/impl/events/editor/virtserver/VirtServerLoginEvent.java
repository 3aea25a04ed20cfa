/* Stand-in for the vendor analytics event of a server login (web); carries the login result. */
package com.welvitro.analytics.impl.events.editor.virtserver;

public class VirtServerLoginEvent {

    private final String status;

    public VirtServerLoginEvent(String status) {
        this.status = status;
    }
}
