/*
 * Reads the comma-separated Sec-WebSocket-Protocol request header and only passes the request on
 * to the chain when one of its entries is the fixed subprotocol.
 */
package com.welvitro.virtserver;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Guards the websocket path: a handshake that does not offer the "v1.2" subprotocol the socket
 * endpoint speaks is refused with 400 before it is upgraded.
 */
public class HandshakeFilter implements Filter {
    private static final String SUBPROTOCOL = "v1.2";

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        String offered = ((HttpServletRequest) request).getHeader("Sec-WebSocket-Protocol");
        // Entries are split on commas and trimmed, then compared case-sensitively: "v1.1, v1.2"
        // passes, while "V1.2", "v1.1" or a missing header is refused.
        if (offered == null || Arrays.stream(offered.split(",")).map(String::trim).noneMatch(SUBPROTOCOL::equals)) {
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_BAD_REQUEST,
                    "Websocket subprotocol " + SUBPROTOCOL + " required");
            // Returns without calling the chain, so a refused handshake never reaches the
            // endpoint.
            return;
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
