/* Stand-in for the vendor analytics entry point: hands out the one manager, which sends nothing. */
package com.welvitro.analytics;

public final class Analytics {

    private static final AnalyticsManager MANAGER = new AnalyticsManager();

    private Analytics() {
    }

    public static AnalyticsManager getAnalyticsManager() {
        return MANAGER;
    }
}
