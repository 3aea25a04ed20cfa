package com.welvitro.readyapi.license.server;

/**
 * Priority values for request filters; this class is never instantiated.
 */
public class FilterPriorities {

    /**
     * Priority of the license check filter.
     */
    public static final int LICENSE = 500;

    private FilterPriorities() {
    }
}
