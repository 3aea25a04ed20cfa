/* Stand-in for the vendor framework's ModelItemDeletionMessage: posted when a model item (a mock service) is released. */
package com.welvitro.ready.core.event;

import com.eviware.soapui.model.ModelItem;

public class ModelItemDeletionMessage implements ReadyApiMessage {

    private final ModelItem modelItem;

    public ModelItemDeletionMessage(ModelItem modelItem) {
        this.modelItem = modelItem;
    }
}
