/* Stand-in for the vendor framework's core Guice module: binds the event bus and registers every @ReadyApiEventHandler instance Guice creates. */
package com.welvitro.ready.core;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.AbstractMatcher;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;
import com.welvitro.ready.core.event.ReadyApiEventHandler;
import com.welvitro.ready.core.event.bus.ReadyApiEventBus;

public class ReadyApiCoreModule extends AbstractModule {

    public static final String READY_API_NAME = "API Suite";

    @Override
    protected void configure() {
        bind(ReadyApiEventBus.class).toInstance(EventBus.getEventBus());
        bindListener(new AbstractMatcher<TypeLiteral<?>>() {
            @Override
            public boolean matches(TypeLiteral<?> type) {
                return type.getRawType().isAnnotationPresent(ReadyApiEventHandler.class);
            }
        }, new TypeListener() {
            @Override
            public <I> void hear(TypeLiteral<I> type, TypeEncounter<I> encounter) {
                encounter.register((InjectionListener<I>) EventBus.getEventBus()::register);
            }
        });
    }
}
