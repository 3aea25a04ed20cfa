/*
 * Issues and reads "v3token-" tokens, which are HS512-signed JWTs carrying login, create-date and
 * client claims. The key comes from LoginTicketKeyProvider; when it cannot be read, the error is
 * logged and both getTokenInformation and createToken return null.
 */
package com.welvitro.virtserver.security.utils;

import com.eviware.soapui.support.StringUtils;
import com.welvitro.virtserver.db.tokens.TokenClient;
import com.welvitro.virtserver.security.LoginTicketKeyProvider;
import com.welvitro.virtserver.security.exceptions.ExpiredTokenException;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.security.Key;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenV3AuthorizationTools {

    private final static Logger log = LoggerFactory.getLogger(TokenV3AuthorizationTools.class);

    private final static String TOKEN_PREFIX_V3 = "v3token-";
    private final static String CLIENT = "client";
    private final static String LOGIN = "login";
    private final static String CREATE_DATE = "create-date";

    /**
     * Only the prefix is checked, ignoring case, so "V3TOKEN-x" passes; the signature is checked
     * later in getTokenInformation.
     */
    public static boolean isValid(String token) {
        if (StringUtils.isNullOrEmpty(token)) {
            return false;
        }
        if (token.length() < TOKEN_PREFIX_V3.length()) {
            return false;
        }

        return token.substring(0, TOKEN_PREFIX_V3.length()).equalsIgnoreCase(TOKEN_PREFIX_V3);
    }

    /**
     * Any failure to obtain the key is logged and returned as null, and callers treat that as no
     * result.
     */
    private static Key getSigningKey() {
        try {
            return LoginTicketKeyProvider.getInstance().getKey();
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return null;
    }

    /**
     * The token must be at least as long as the prefix, or substring throws, so isValid is
     * expected first. An expired JWT is rethrown as ExpiredTokenException, and any other parse
     * failure is logged and gives null.
     */
    public static TokenInformation getTokenInformation(String token) throws ExpiredTokenException {
        String tokenBody = token.substring(TOKEN_PREFIX_V3.length());
        Key key = getSigningKey();
        if (key == null) {
            return null;
        }
        JwtParser parser = Jwts.parser();
        parser.setSigningKey(key);
        Claims jwt = null;
        try {
            jwt = parser.parseClaimsJws(tokenBody).getBody();
        } catch (ExpiredJwtException e) {
            throw new ExpiredTokenException(e.getMessage());

        } catch (Exception e) {
            log.error(e.getMessage());
            return null;
        }
        TokenInformation tokenInformation = new TokenInformation(token);
        tokenInformation.setLogin(jwt.get(LOGIN, String.class));
        tokenInformation.setCreateDate(jwt.get(CREATE_DATE, Long.class));
        // Tokens without a client claim are treated as CUSTOM_CLIENT.
        TokenClient client = TokenClient.CUSTOM_CLIENT;
        if (jwt.containsKey(CLIENT)) {
            client = TokenClient.from(jwt.get(CLIENT, Long.class));
        }
        tokenInformation.setClient(client);
        return tokenInformation;
    }

    /**
     * A null expiry sets no exp claim, so the parser never reports the token as expired. The
     * create-date claim is the epoch milliseconds at creation.
     */
    public static String createToken(String login, Date expires, TokenClient client) {
        Key key = getSigningKey();
        if (key == null) {
            return null;
        }
        Map<String, Object> jwtClaims = new HashMap<>();
        jwtClaims.put(CLIENT, client.getId());
        jwtClaims.put(LOGIN, login);
        jwtClaims.put(CREATE_DATE, new Date().getTime());
        JwtBuilder builder = Jwts.builder();
        builder.setClaims(jwtClaims);
        if (expires != null) {
            builder.setExpiration(expires);
        }
        String jwt = builder.signWith(SignatureAlgorithm.HS512, key).compact();
        // The prefix is prepended so that isValid recognises the token and getTokenInformation can
        // strip it before parsing.
        return TOKEN_PREFIX_V3 + jwt;
    }

}
