/*
 * Adds three no-cache headers to every response and then passes the request on, so the resource
 * behind the chain runs with those headers already set.
 */
package com.welvitro.virtserver;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Tells clients and proxies not to cache any response, so the UI always sees current server
 * state.
 */
public class DisableCacheFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        // The cast assumes an HTTP exchange; any other response type would throw
        // ClassCastException.
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        httpResponse.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        httpResponse.setHeader("Pragma", "no-cache");
        httpResponse.setDateHeader("Expires", 0);
        // Runs after the headers are set, because once the chain commits the response, later
        // header changes no longer take effect.
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
