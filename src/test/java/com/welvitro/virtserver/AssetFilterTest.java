/*
 * Feeds AssetFilter requests built from dynamic proxies and records, in order, whether each was
 * forwarded or passed down the chain. With base path /virtserver, asset URIs outside it are
 * forwarded under it. URIs already under it, and API URIs, go on down the chain.
 */
package com.welvitro.virtserver;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AssetFilterTest {

    private final List<String> seen = new ArrayList<>();

    @Test
    void assetsOutsideTheBasePathAreForwardedUnderIt() throws Exception {
        AssetFilter filter = new AssetFilter();
        // The fake FilterConfig answers /virtserver for any getInitParameter name.
        filter.init(fake(FilterConfig.class, "getInitParameter", "/virtserver"));

        for (String uri : List.of("/app.min.js", "/x/favicon.ico", "/virtserver/app.min.js", "/api/v3/info", "/logo.png")) {
            HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{HttpServletRequest.class}, (p, m, a) -> switch (m.getName()) {
                        case "getRequestURI" -> uri;
                        // seen.add runs while getRequestDispatcher is being answered, with the
                        // requested path in a[0], not when forward is called later; forward then
                        // returns that stored result.
                        case "getRequestDispatcher" -> fake(RequestDispatcher.class, "forward", seen.add("forward " + a[0]));
                        default -> null;
                    });
            filter.doFilter(request, null, (req, res) -> seen.add("chain " + uri));
        }

        assertEquals(List.of("forward /virtserver/app.min.js", "forward /virtserver/x/favicon.ico",
                "chain /virtserver/app.min.js", "chain /api/v3/info", "forward /virtserver/logo.png"), seen);
    }

    private static <T> T fake(Class<T> type, String method, Object answer) {
        return type.cast(Proxy.newProxyInstance(AssetFilterTest.class.getClassLoader(), new Class<?>[]{type},
                (p, m, a) -> m.getName().equals(method) ? answer : null));
    }
}
