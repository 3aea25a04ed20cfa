/* Stand-in for the vendor framework's UniqueUserIdentifier: the analytics and licence clients it serves are stand-ins that send nothing, so no id is kept. */
package com.welvitro.ready.core;

import com.eviware.soapui.support.preferences.UserPreferences;

public final class UniqueUserIdentifier {

    private static final UniqueUserIdentifier INSTANCE = new UniqueUserIdentifier();

    private UniqueUserIdentifier() {
    }

    public static UniqueUserIdentifier getInstance() {
        return INSTANCE;
    }

    public void initialize(UserPreferences preferences) {
    }
}
