/*
 * Validates that a JDBC URL names an H2 file database, extracts its file path with a leading tilde
 * expanded, and decides whether the H2 store at a base path needs migrating. Unsupported prefixes
 * and H2 modes are rejected with DatabaseValidationException before the path is matched. Migration
 * is judged from the legacy .h2.db and current .mv.db files and the head of the latter.
 */
package com.welvitro.readyapi.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class DatabaseUtils {

    /**
     * Only H2 URLs yield a path; a PostgreSQL URL passes the checks but fails the pattern and
     * returns null. Example: jdbc:h2:file:~/data/app;MODE=x gives ~/data/app before expansion.
     */
    public static String findDatabaseName(String url) throws DatabaseValidationException {
        if (!url.toLowerCase().startsWith("jdbc:h2:")
                && !url.toLowerCase().startsWith("jdbc:postgresql:")) {
            throw new DatabaseValidationException("Not a supported database. Supported databases are h2 and postgresql");
        }
        List<String> h2Modes = List.of("split", "nioMapped", "async", "tcp", "zip", "mem", "memFs", "memLZF", "nioMemFs",
                "nioMemLZF");
        // The trailing colon means jdbc:h2:mem:test throws, while jdbc:h2:memo passes.
        for (String h2Mode : h2Modes) {
            if (url.toLowerCase().startsWith("jdbc:h2:" + h2Mode.toLowerCase() + ":")) {
                throw new DatabaseValidationException(String.format("Found not supported h2 %s database", h2Mode));
            }
        }
        Pattern pattern = Pattern.compile("jdbc:h2(?::file)?:([^;]+)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            String path = matcher.group(1);
            return PathUtils.expandTildeInPath(path);
        }
        return null;
    }

    public static boolean migrationNeeded(String basePath) {
        File h2File = new File(basePath + ".h2.db");
        File mvFile = new File(basePath + ".mv.db");

        // A legacy file with no current store means migration; a missing .mv.db otherwise raises
        // an IOException below and yields false.
        if (h2File.exists() && !mvFile.exists()) {
            return true;
        }

        String content;
        try {
            content = readFileHead(mvFile);
            if (content == null) {
                return false;
            }

            return StringUtils.containsAny(content, ",format:1,", ",format:2,");

        } catch (IOException e) {
            // an unreadable store is treated as not needing migration
        }
        return false;
    }

    private static String readFileHead(File file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] buffer = new byte[4096];
            int bytesRead = fis.read(buffer);
            if (bytesRead <= 0) {
                return null;
            }
            return new String(buffer);
        }
    }
}
