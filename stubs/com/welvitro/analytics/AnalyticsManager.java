/* Stand-in for the vendor analytics manager: accepts events and sends nothing. */
package com.welvitro.analytics;

public class AnalyticsManager {

    public void trackEvent(Object event) {
        // Nothing leaves the machine.
    }
}
