package com.welvitro.virtserver.health;

import com.codahale.metrics.health.HealthCheck;

/**
 * Reports the server healthy while it is able to answer the admin health endpoint at all.
 */
public class DropWizardHealthCheck extends HealthCheck {

    @Override
    protected Result check() {
        return Result.healthy();
    }
}
