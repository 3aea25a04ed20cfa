package com.welvitro.virtserver;

import com.welvitro.ready.util.ReadyTools;

import io.dropwizard.configuration.UndefinedEnvironmentVariableException;

import org.apache.commons.text.lookup.StringLookup;

/**
 * Resolves ${NAME} placeholders in configuration from environment variables, adjusting the HOME
 * variable on Windows.
 */
public class OsSensitiveEnvironmentVariableLookup implements StringLookup {
    @Override
    public String lookup(String s) {
        boolean home = "HOME".equals(s);
        // Windows sets USERPROFILE rather than HOME, and its environment lookup ignores case.
        if (home && ReadyTools.isWindows()) {
            s = "userprofile";
        }

        String environmentVariable = System.getenv(s);

        // Only a missing HOME resolves to the user.home system property. Any other missing
        // variable is null, so that its ${NAME:-default} applies or the substitutor reports it.
        if (environmentVariable == null && home) {
            environmentVariable = System.getProperty("user.home");
        }

        // Thrown only when HOME is missing and the user.home property is also absent.
        if (environmentVariable == null && home) {
            throw new UndefinedEnvironmentVariableException("The environment variable '" + s + "' is not defined; could not substitute the expression '${" + s + "}'.");
        } else {
            return environmentVariable;
        }
    }
}
