/*
 * Checks how DatabaseUtils reads JDBC URLs and decides on H2 migration. For an H2 URL,
 * findDatabaseName matches the prefix in any case, drops settings after ';', and expands '~' to
 * user.home. It returns null for PostgreSQL and throws DatabaseValidationException for other
 * drivers and for H2 mem: and tcp: URLs. migrationNeeded looks at the files next to a base path.
 */
package com.welvitro.readyapi.utils;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DatabaseUtilsTest {

    @Test
    void h2FilePathIsExpandedWithoutSettingsAndPostgresHasNone() throws Exception {
        String home = System.getProperty("user.home");
        assertEquals(home + "/db", DatabaseUtils.findDatabaseName("jdbc:h2:file:~/db;MODE=X"));
        assertEquals("/data/virt", DatabaseUtils.findDatabaseName("JDBC:H2:/data/virt"));
        // "memo" is a file name, not the mem: mode, so it is accepted.
        assertEquals("memo", DatabaseUtils.findDatabaseName("jdbc:h2:memo"));
        assertNull(DatabaseUtils.findDatabaseName("jdbc:postgresql://localhost:5432/virt"));
    }

    @Test
    void otherDatabasesAndSpecialH2ModesAreRejected() {
        assertThrows(DatabaseValidationException.class, () -> DatabaseUtils.findDatabaseName("jdbc:mysql://localhost/db"));
        assertThrows(DatabaseValidationException.class, () -> DatabaseUtils.findDatabaseName("jdbc:h2:mem:test"));
        assertThrows(DatabaseValidationException.class, () -> DatabaseUtils.findDatabaseName("jdbc:h2:TCP://localhost/db"));
    }

    @Test
    void migrationIsNeededForLegacyFilesAndOldStoreFormats(@TempDir Path dir) throws Exception {
        String base = dir.resolve("db").toString();
        // No database file at all needs no migration.
        assertFalse(DatabaseUtils.migrationNeeded(base));

        Files.writeString(Path.of(base + ".h2.db"), "legacy");
        // A legacy .h2.db file alone needs migration.
        assertTrue(DatabaseUtils.migrationNeeded(base));

        // Once a .mv.db exists beside the legacy file, its header decides: empty needs no
        // migration, format:2 needs it, and format:3 does not.
        Files.writeString(Path.of(base + ".mv.db"), "");
        assertFalse(DatabaseUtils.migrationNeeded(base));
        Files.writeString(Path.of(base + ".mv.db"), "H:2,block:2,format:2,version:7");
        assertTrue(DatabaseUtils.migrationNeeded(base));
        Files.writeString(Path.of(base + ".mv.db"), "H:2,block:2,format:3,version:7");
        assertFalse(DatabaseUtils.migrationNeeded(base));
    }
}
