package com.welvitro.readyapi.license.util;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;

/**
 * Temporary files grouped by an id, so all files of one upload can be deleted together.
 */
@Singleton
public class TempFiles {

    private final Path root = Paths.get(System.getProperty("java.io.tmpdir"), "virtserver-license");

    public String createFileName(String id, String name) {
        return root.resolve(id).resolve(name).toString();
    }

    public void deleteFiles(String id) {
        FileUtils.deleteQuietly(root.resolve(id).toFile());
    }
}
