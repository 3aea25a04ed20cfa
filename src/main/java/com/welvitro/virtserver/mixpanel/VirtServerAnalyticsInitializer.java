package com.welvitro.virtserver.mixpanel;

import com.welvitro.analytics.api.ProductInfo;

import javax.inject.Inject;

/**
 * Built when the injector is created, before any analytics event: names the product and version
 * every server event is reported with.
 */
public class VirtServerAnalyticsInitializer {

    @Inject
    public VirtServerAnalyticsInitializer(VirtServerAnalyticsManager analyticsManager, ProductInfo productInfo) {
        analyticsManager.setCommonProperty("product", productInfo.getName());
        analyticsManager.setCommonProperty("version", productInfo.getVersion());
    }
}
