/* Stand-in for the vendor licence framework's SaaS access-key flow parameters: the access key and the online licence service address. */
package com.welvitro.ready.license.slm.saas;

import com.welvitro.ready.license.LicenseFlowParameters;

public class SlmSaasCommandLineAccessKeyLicenseFlowParameters implements LicenseFlowParameters {

    private final String accessKey;
    private final String serviceUrl;
    private final int port;
    private final String clientId;
    private final int timeout;

    public SlmSaasCommandLineAccessKeyLicenseFlowParameters(String accessKey, String serviceUrl, int port, String clientId,
                                                            int timeout) {
        this.accessKey = accessKey;
        this.serviceUrl = serviceUrl;
        this.port = port;
        this.clientId = clientId;
        this.timeout = timeout;
    }
}
