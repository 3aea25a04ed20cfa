/* Stand-in for the vendor licence client's Token: a value kept by a token storage. */
package com.welvitro.ready.license.slm.tokens;

public interface Token {
}
