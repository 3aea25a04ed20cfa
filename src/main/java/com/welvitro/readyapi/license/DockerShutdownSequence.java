/*
 * Callbacks for shutdown; LicenseDockerInit registers onShutdownDocker as a JVM shutdown hook.
 */
package com.welvitro.readyapi.license;

public interface DockerShutdownSequence {

    void onShutdownDocker();

    void onShutdownInstaller();

}
