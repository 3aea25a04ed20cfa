/* Stand-in for the vendor framework's analytics holder: one instance, sends nothing. */
package com.welvitro.ready.core.analytics;

public final class ReadyApiAnalytics {

    private static final ReadyApiAnalytics INSTANCE = new ReadyApiAnalytics();

    private ReadyApiAnalytics() {
    }

    public static ReadyApiAnalytics getInstance() {
        return INSTANCE;
    }
}
