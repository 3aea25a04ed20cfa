package com.welvitro.virtserver.gen.resource.api.v2;

/**
 * Declared by the endpoint methods of this package.
 */
public class NotFoundException extends Exception {
}
