package com.welvitro.virtserver.resources;

/**
 * No deployment is loaded under the given id; answered with 404.
 */
public class DeploymentNotFoundException extends ResourceNotFoundException {

    public DeploymentNotFoundException(String message) {
        super(message);
    }
}
