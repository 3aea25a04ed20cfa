/* Stand-in for the vendor licence framework's ReadyApiProductInfo: name and version of the running product. */
package com.welvitro.ready.license.analytics;

import com.welvitro.analytics.api.ProductInfo;

public abstract class ReadyApiProductInfo implements ProductInfo {

    protected static ProductInfo instance;
}
