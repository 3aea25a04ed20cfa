/*
 * Checks that OsSensitiveEnvironmentVariableLookup returns what System.getenv returns, and null
 * for a missing variable. The substitutor uses a ${NAME:-default} default for a missing variable
 * and throws IllegalArgumentException when none is given.
 */
package com.welvitro.virtserver;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class OsSensitiveEnvironmentVariableLookupTest {

    /**
     * Assumed absent from the environment; the null and default cases rely on it.
     */
    private static final String MISSING = "NO_SUCH_VARIABLE_X1";
    private final OsSensitiveEnvironmentVariableLookup lookup = new OsSensitiveEnvironmentVariableLookup();

    @Test
    void variablesComeFromTheEnvironmentAndMissingOnesAreNotFound() {
        assertEquals(System.getenv("PATH"), lookup.lookup("PATH"));
        assertEquals(System.getenv("HOME"), lookup.lookup("HOME"));
        assertNull(lookup.lookup(MISSING));
    }

    @Test
    void missingVariableTakesItsDefaultOrFails() {
        OsSensitiveEnvironmentVariableSubstitutor substitutor = new OsSensitiveEnvironmentVariableSubstitutor();
        assertEquals("/srv/db", substitutor.replace("${" + MISSING + ":-/srv}/db"));
        assertThrows(IllegalArgumentException.class, () -> substitutor.replace("${" + MISSING + "}/db"));
    }
}
