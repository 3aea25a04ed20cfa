package com.welvitro.virtserver.virt.impl;

import com.google.inject.Singleton;
import com.welvitro.servicev.core.model.Virt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Virts built on demand in lazy mode, keyed by virt id. A removed deployment is invalidated so
 * that a stale virt is not served again.
 */
@Singleton
public class VirtCache {

    private final Map<String, Virt> virtsById = new ConcurrentHashMap<>();

    public void invalidate(String virtId) {
        virtsById.remove(virtId);
    }
}
