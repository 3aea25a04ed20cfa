/* Stand-in for the vendor framework's SSLSettings: keys of the SSL settings for HTTPS virtual services. */
package com.eviware.soapui.settings;

public interface SSLSettings {
    String MOCK_KEYSTORE = "SSLSettings@mockKeyStore";
    String MOCK_KEYSTORE_PASSWORD = "SSLSettings@mockKeyStorePassword";
    String MOCK_PASSWORD = "SSLSettings@mockPassword";
    String MOCK_TRUSTSTORE = "SSLSettings@mockTrustStore";
    String MOCK_TRUSTSTORE_PASSWORD = "SSLSettings@mockTrustStorePassword";
}
