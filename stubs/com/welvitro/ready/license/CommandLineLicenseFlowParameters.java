/* Stand-in for the vendor licence framework's CommandLineLicenseFlowParameters: licence server address and credentials given on the command line. */
package com.welvitro.ready.license;

public class CommandLineLicenseFlowParameters implements LicenseFlowParameters {

    private final String host;
    private final int port;
    private final String accessKey;
    private final String clientId;
    private final String clientSecret;
    private final boolean serverOnly;

    public CommandLineLicenseFlowParameters(String host, int port, String accessKey, String clientId, String clientSecret,
                                            boolean serverOnly) {
        this.host = host;
        this.port = port;
        this.accessKey = accessKey;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.serverOnly = serverOnly;
    }
}
