/* Stand-in for the vendor framework's RestRequestInterface: holds the HTTP methods a REST mock action answers. */
package com.eviware.soapui.impl.rest;

public interface RestRequestInterface {

    enum HttpMethod {
        GET, POST, PUT, DELETE, PATCH, HEAD, OPTIONS, TRACE
    }
}
