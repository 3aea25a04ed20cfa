/* Stand-in for the vendor framework's ReadyApiPaths: home (user.home, set by -b or the vmoptions), data dir ~/.readyapi, its logs and virt-log folders. */
package com.welvitro.ready.core;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class ReadyApiPaths {

    private ReadyApiPaths() {
    }

    /** user.home is read on every call, so a home set by the -b option counts. */
    public static Path relativeToReadyApiHomeDir(String path) {
        return Paths.get(System.getProperty("user.home"), path);
    }

    public static Path relativeToReadyApiDataDir(String... parts) {
        return Paths.get(relativeToReadyApiHomeDir(".readyapi").toString(), parts);
    }

    public static Path readyApiLogDir() {
        return created(relativeToReadyApiDataDir("logs"));
    }

    public static Path readyApiVirtLogDir() {
        return created(readyApiLogDir().resolve("virt-logs"));
    }

    public static Path moduleDataDir(String moduleName) {
        return created(relativeToReadyApiDataDir(moduleName));
    }

    private static Path created(Path dir) {
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
