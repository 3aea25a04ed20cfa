/* Stand-in for the vendor licence framework's ActivationMode: how licence support is (re)initialised. */
package com.welvitro.ready.license.api;

public enum ActivationMode {
    ACTIVATE
}
