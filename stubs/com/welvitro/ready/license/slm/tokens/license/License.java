/* Stand-in for the vendor licence client's License: a licence granted by the licence service. */
package com.welvitro.ready.license.slm.tokens.license;

import java.time.LocalDate;
import java.util.Map;

public interface License {

    enum LicenseState {
        VALID
    }

    enum Kind {
        USER
    }

    enum Model {
        SUBSCRIPTION
    }

    LicenseState getState();

    LocalDate getCreatedDate();

    LocalDate getExpirationDate();

    Integer getDaysToExpiration();

    String getLicenseNumber();

    boolean isTrial();

    String getType();

    Kind getKind();

    Model getModel();

    Map<String, String> getProperties();
}
