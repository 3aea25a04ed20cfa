package com.welvitro.virtserver;

import org.apache.commons.text.StringSubstitutor;

/**
 * Replaces ${NAME} in the configuration source with what OsSensitiveEnvironmentVariableLookup
 * finds for NAME.
 */
public class OsSensitiveEnvironmentVariableSubstitutor extends StringSubstitutor {
    public OsSensitiveEnvironmentVariableSubstitutor() {
        super(new OsSensitiveEnvironmentVariableLookup());
        // A variable the lookup does not find takes its ${NAME:-default}; without one it is an error.
        setEnableUndefinedVariableException(true);
    }
}
