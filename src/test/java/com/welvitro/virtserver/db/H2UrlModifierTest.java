/*
 * reconfigure(url, closeOnExit, closeDelay) rewrites H2 URLs so that DB_CLOSE_ON_EXIT and
 * DB_CLOSE_DELAY carry the given values, drops MV_STORE, and returns any other URL unchanged.
 */
package com.welvitro.virtserver.db;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class H2UrlModifierTest {

    private final H2UrlModifier modifier = new H2UrlModifier();

    @Test
    void closeSettingsAreForcedAndMvStoreDropped() {
        // Traced: DB_CLOSE_DELAY=10 and MV_STORE=FALSE are removed, then DB_CLOSE_ON_EXIT=FALSE
        // and DB_CLOSE_DELAY=2147483647 are appended in that order.
        assertEquals("jdbc:h2:~/db;DB_CLOSE_ON_EXIT=FALSE;DB_CLOSE_DELAY=2147483647",
                modifier.reconfigure("jdbc:h2:~/db;DB_CLOSE_DELAY=10;MV_STORE=FALSE", false, Integer.MAX_VALUE));
        // The lowercase db_close_on_exit key is matched regardless of case and replaced, while
        // IGNORECASE=TRUE keeps its place.
        assertEquals("jdbc:h2:~/db;IGNORECASE=TRUE;DB_CLOSE_ON_EXIT=TRUE;DB_CLOSE_DELAY=0",
                modifier.reconfigure("jdbc:h2:~/db;db_close_on_exit=false;IGNORECASE=TRUE", true, 0));
    }

    @Test
    void matchingValuesStayInPlaceAndOtherUrlsAreUntouched() {
        // When both settings already have the wanted values, the URL comes back unchanged,
        // including its mixed case.
        assertEquals("JDBC:H2:~/db;db_close_delay=5;DB_CLOSE_ON_EXIT=false",
                modifier.reconfigure("JDBC:H2:~/db;db_close_delay=5;DB_CLOSE_ON_EXIT=false", false, 5));
        // A non-H2 URL is returned as given, even though it contains MV_STORE.
        assertEquals("jdbc:postgresql://localhost/db;MV_STORE=FALSE",
                modifier.reconfigure("jdbc:postgresql://localhost/db;MV_STORE=FALSE", false, 5));
    }
}
