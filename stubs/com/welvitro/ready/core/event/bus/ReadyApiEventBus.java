/* Stand-in for the vendor framework's injectable event bus: the same bus as EventBus.getEventBus() (bound in ReadyApiCoreModule). */
package com.welvitro.ready.core.event.bus;

public interface ReadyApiEventBus {

    /** Delivers to every handler before returning. */
    void post(Object message);

    /** Delivers on the bus's dispatch threads. */
    void postAsync(Object message);

    void register(Object listener);

    void unregister(Object listener);
}
