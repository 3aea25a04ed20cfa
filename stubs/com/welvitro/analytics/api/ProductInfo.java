/* Stand-in for the vendor analytics ProductInfo: name and version of the product. */
package com.welvitro.analytics.api;

public interface ProductInfo {

    String getName();

    String getVersion();
}
