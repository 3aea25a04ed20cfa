/* Stand-in for the vendor licence framework's licence analytics base: holds the product and analytics project token it reports under. */
package com.welvitro.ready.license.analytics;

import com.welvitro.analytics.api.ProductInfo;

public abstract class AbstractLicenseAnalytics {

    private final ProductInfo productInfo;
    private final String projectToken;

    protected AbstractLicenseAnalytics(ProductInfo productInfo, String projectToken) {
        this.productInfo = productInfo;
        this.projectToken = projectToken;
    }
}
