/* Stand-in for the vendor framework's ModelSupport: finds a model item by id. */
package com.eviware.soapui.model.support;

import com.eviware.soapui.model.ModelItem;

import java.util.Collection;
import java.util.UUID;

public final class ModelSupport {

    private ModelSupport() {
    }

    /** Ids are compared as UUID text ignoring case; null when none matches. */
    public static ModelItem findModelItemById(Collection<? extends ModelItem> items, UUID id) {
        for (ModelItem item : items) {
            if (id.toString().equalsIgnoreCase(item.getId())) {
                return item;
            }
        }
        return null;
    }
}
