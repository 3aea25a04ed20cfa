/* Stand-in for the vendor framework's ReadyApiMessage: marker of messages sent on the event bus. */
package com.welvitro.ready.core.event;

public interface ReadyApiMessage {
}
