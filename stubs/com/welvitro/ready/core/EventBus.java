/* Stand-in for the vendor framework's EventBus: the process-wide MBassador bus; post is synchronous, postAsync asynchronous. */
package com.welvitro.ready.core;

import com.welvitro.ready.core.event.bus.ReadyApiEventBus;
import net.engio.mbassy.bus.MBassador;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public class EventBus implements ReadyApiEventBus {

    private static final Logger LOG = LoggerFactory.getLogger(EventBus.class);
    private static final EventBus INSTANCE = new EventBus();

    private final MBassador<Object> bus = new MBassador<>(error -> LOG.error(error.getMessage(), error.getCause()));
    // MBassador holds listeners weakly; this set keeps them alive until unregistered or cleared.
    private final Set<Object> listeners = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    private EventBus() {
    }

    public static EventBus getEventBus() {
        return INSTANCE;
    }

    @Override
    public void post(Object message) {
        bus.publish(message);
    }

    @Override
    public void postAsync(Object message) {
        bus.publishAsync(message);
    }

    @Override
    public void register(Object listener) {
        listeners.add(listener);
        bus.subscribe(listener);
    }

    @Override
    public void unregister(Object listener) {
        if (listener != null) {
            bus.unsubscribe(listener);
            listeners.remove(listener);
        }
    }

    public void clearEventBus() {
        List<Object> registered;
        synchronized (listeners) {
            registered = new ArrayList<>(listeners);
        }
        registered.forEach(this::unregister);
    }
}
