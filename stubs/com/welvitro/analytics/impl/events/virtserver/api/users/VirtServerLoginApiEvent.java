/* Stand-in for the vendor analytics event of a login through the API: client, login type and success. */
package com.welvitro.analytics.impl.events.virtserver.api.users;

public class VirtServerLoginApiEvent {

    private final String clientName;
    private final String loginType;
    private final String success;

    public VirtServerLoginApiEvent(String clientName, String loginType, String success) {
        this.clientName = clientName;
        this.loginType = loginType;
        this.success = success;
    }
}
