/* Stand-in for the vendor licence framework's SlmPingSuccessMessage: the licence service answered a ping. */
package com.welvitro.ready.license.events;

public class SlmPingSuccessMessage {
}
