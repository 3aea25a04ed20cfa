package com.welvitro.virtserver.virt.impl;

import com.google.inject.Singleton;

/**
 * Virts built on demand in lazy mode. Nothing builds them ahead of a request yet, so a removed
 * deployment leaves nothing here to drop.
 */
@Singleton
public class VirtCache {

    public void invalidate(String virtId) {
    }
}
