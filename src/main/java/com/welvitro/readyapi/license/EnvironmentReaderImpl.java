/*
 * Reads variables directly from the process environment through System.getenv.
 */
package com.welvitro.readyapi.license;

import com.google.inject.Singleton;

@Singleton
public class EnvironmentReaderImpl implements EnvironmentReader {

    @Override
    public String getEnv(String key) {
        return System.getenv(key);
    }
}
