/* Stand-in for the vendor framework's ReadyApiEventHandler: Guice-created classes carrying it are registered on the event bus. */
package com.welvitro.ready.core.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ReadyApiEventHandler {
}
