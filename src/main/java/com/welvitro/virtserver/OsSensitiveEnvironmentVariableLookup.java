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
        // Windows sets USERPROFILE rather than HOME, and its environment lookup ignores case.
        if ("HOME".equals(s) && ReadyTools.isWindows()) {
            s = "userprofile";
        }

        String environmentVariable = System.getenv(s);

        // Any variable missing from the environment resolves to the user.home system property, not
        // just HOME.
        if (environmentVariable == null) {
            environmentVariable = System.getProperty("user.home");
        }

        // Thrown only when the user.home property is also absent.
        if (environmentVariable == null) {
            throw new UndefinedEnvironmentVariableException("The environment variable '" + s + "' is not defined; could not substitute the expression '${" + s + "}'.");
        } else {
            return environmentVariable;
        }
    }
}
