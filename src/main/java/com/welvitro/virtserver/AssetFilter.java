/*
 * Sends requests for minified scripts and styles, source maps, favicons and PNG images to the same
 * URI under a configured base path. Other requests continue down the filter chain. The base path
 * is read once in init from the "path" init parameter.
 */
package com.welvitro.virtserver;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class AssetFilter implements Filter {

    private static final String PATH_INIT_PARAM = "path";

    private String basePath;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        basePath = filterConfig.getInitParameter(PATH_INIT_PARAM);

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        String requestURI = ((HttpServletRequest) request).getRequestURI();
        // Static assets outside the base path are forwarded to their location under the base path
        if ((requestURI.endsWith(".min.js") || requestURI.endsWith(".min.css") || requestURI.endsWith(".js.map")
                || requestURI.endsWith("favicon.ico") || requestURI.endsWith(".png"))
                && !requestURI.startsWith(basePath)) {
            // Uses a server-side forward, not a client redirect. With base path /ui, a request for
            // /app.min.js is served as /ui/app.min.js, while /ui/app.min.js itself passes straight
            // down the chain.
            request.getRequestDispatcher(basePath + requestURI).forward(request, response);
        } else {
            chain.doFilter(request, response);
        }
    }

    @Override
    public void destroy() {

    }
}
