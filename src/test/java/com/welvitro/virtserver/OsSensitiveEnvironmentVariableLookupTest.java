package com.welvitro.virtserver;

import io.dropwizard.configuration.UndefinedEnvironmentVariableException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class OsSensitiveEnvironmentVariableLookupTest {

    private static final String MISSING = "NO_SUCH_VARIABLE_X1";
    private final OsSensitiveEnvironmentVariableLookup lookup = new OsSensitiveEnvironmentVariableLookup();

    @Test
    void variablesComeFromTheEnvironmentAndMissingOnesFromUserHome() {
        assertEquals(System.getenv("PATH"), lookup.lookup("PATH"));
        assertEquals(System.getenv("HOME"), lookup.lookup("HOME"));
        assertEquals(System.getProperty("user.home"), lookup.lookup(MISSING));
    }

    @Test
    void missingVariableWithoutUserHomeFails() {
        String home = System.clearProperty("user.home");
        try {
            assertThrows(UndefinedEnvironmentVariableException.class, () -> lookup.lookup(MISSING));
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
