package com.welvitro.virtserver.security;

import com.welvitro.virtserver.security.exceptions.InvalidAccessTokenException;

import javax.servlet.http.HttpServletRequest;

/**
 * Checks a request's credentials and names the user they belong to.
 */
public interface SvpSecurity {
    String validateToken(HttpServletRequest request) throws InvalidAccessTokenException;

    String validateToken(String token) throws InvalidAccessTokenException;
}
