/* Stand-in for the vendor framework's UniqueUserIdentifier: makes sure a random id for this user is kept in the preferences. */
package com.welvitro.ready.core;

import com.eviware.soapui.support.preferences.UserPreferences;

import java.util.UUID;

public final class UniqueUserIdentifier {

    private static final String KEY = "uniqueUserId";
    private static final UniqueUserIdentifier INSTANCE = new UniqueUserIdentifier();

    private UniqueUserIdentifier() {
    }

    public static UniqueUserIdentifier getInstance() {
        return INSTANCE;
    }

    public void initialize(UserPreferences preferences) {
        if (preferences.get(KEY, null) == null) {
            preferences.put(KEY, UUID.randomUUID().toString());
        }
    }
}
