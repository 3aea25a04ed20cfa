/*
 * Expands a leading tilde in a file path. On Windows the tilde becomes the user.home directory
 * with forward slashes; elsewhere ~/ is replaced from user.home, and a remaining ~name prefix is
 * resolved by asking sh to expand it.
 */
package com.welvitro.readyapi.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathUtils {

    private static final Logger log = LoggerFactory.getLogger(PathUtils.class);

    public static String expandTildeInPath(String path) {
        if (SystemUtils.IS_OS_WINDOWS) {
            return path.replaceFirst("^~", System.getProperty("user.home").replace("\\", "/"));
        }
        return expandTilde(path.replaceFirst("^~/", System.getProperty("user.home") + "/"));
    }

    // Resolves a leading ~user prefix through the shell
    private static String expandTilde(String path) {
        try {
            // Example: ~svc/db matches ~svc; if the shell prints /home/svc, the result is
            // /home/svc/db.
            Pattern pattern = Pattern.compile("^~[^/]+");
            Matcher matcher = pattern.matcher(path);
            if (matcher.find()) {
                String match = matcher.group(0);
                // only plain user names are handed to the shell
                if (match.matches("~[\\w.-]+")) {
                    // The shell performs the tilde expansion; only the first line of standard
                    // output is used, and if none is printed the path is left unchanged.
                    Process process = Runtime.getRuntime().exec(new String[]{"sh", "-c", "ls -d " + match});
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                        String expandedPath = reader.readLine();

                        if (expandedPath != null) {
                            path = path.replace(match, expandedPath);
                        }
                    } finally {
                        // Ends the process and closes its streams.
                        process.destroy();
                    }
                }
            }
        } catch (IOException ex) {
            // On failure the path is returned unexpanded.
            log.warn("Could not expand ~ in path {}", path, ex);
        }
        return path;
    }
}
