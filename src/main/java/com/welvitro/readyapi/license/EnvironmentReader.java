/*
 * Abstraction over environment-variable lookup, injected into LicenseDockerInit to read licensing
 * settings.
 */
package com.welvitro.readyapi.license;

public interface EnvironmentReader {

    String getEnv(String key);
}
