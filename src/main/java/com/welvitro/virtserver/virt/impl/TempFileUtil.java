/*
 * Writes a string to a new temp file marked for deletion at JVM exit and returns that file, or
 * returns null if creating or writing it throws IOException.
 */
package com.welvitro.virtserver.virt.impl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class TempFileUtil {
    static File createTempFileWithContent(String prefix, String suffix, String contents) {
        File tmpFile;
        try {

            tmpFile = File.createTempFile(prefix, suffix);
            tmpFile.deleteOnExit();

            // Save the new content.
            Files.write(tmpFile.getCanonicalFile().toPath(), contents.getBytes());
        } catch (IOException e) {
            return null;
        }
        return tmpFile;
    }
}
