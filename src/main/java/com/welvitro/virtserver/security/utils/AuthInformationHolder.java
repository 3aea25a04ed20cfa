/*
 * Exposes the token string its holder hands over for validation.
 */
package com.welvitro.virtserver.security.utils;

public interface AuthInformationHolder {
    String getTokenForValidation();
}
