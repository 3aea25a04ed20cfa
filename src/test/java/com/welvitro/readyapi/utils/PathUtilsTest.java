/*
 * Checks that expandTildeInPath swaps a leading ~ for user.home. A ~ elsewhere, an unknown user
 * name or a name containing ';' is left unexpanded.
 */
package com.welvitro.readyapi.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PathUtilsTest {

    @Test
    void tildeBecomesTheHomeAndOtherPathsStay() {
        assertEquals(System.getProperty("user.home") + "/a/b", PathUtils.expandTildeInPath("~/a/b"));
        assertEquals("/a/~/b", PathUtils.expandTildeInPath("/a/~/b"));
    }

    @Test
    void unknownUserOrUnsafeNameIsLeftUnexpanded() {
        assertEquals("~no_such_user_x1/db", PathUtils.expandTildeInPath("~no_such_user_x1/db"));
        assertEquals("~a;b/db", PathUtils.expandTildeInPath("~a;b/db"));
    }
}
