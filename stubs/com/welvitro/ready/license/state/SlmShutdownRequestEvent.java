/* Stand-in for the vendor licence framework's SlmShutdownRequestEvent: asks the licence client to shut down. */
package com.welvitro.ready.license.state;

public class SlmShutdownRequestEvent {
}
