package com.welvitro.virtserver.resources;

/**
 * A requested resource does not exist. SvpServerResponse answers it with 404.
 */
public class ResourceNotFoundException extends Exception {

    public ResourceNotFoundException(String message) {
        super(message);
    }
}
