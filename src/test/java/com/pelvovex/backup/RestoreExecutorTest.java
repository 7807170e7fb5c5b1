/*
 * Checks each RestoreExecutor entry point by backing up seeded objects and restoring them under
 * the same or new catalog, schema and table names. The server's state is then read back through a
 * fresh system backup. The tests cover restoring onto an empty server, creating missing catalogs
 * and schemas with given or default settings and owners, and names that need quoting. They also
 * cover the order of the warning list and handing a pooled connection back on the catalog it
 * started on.
 */
package com.pelvovex.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import standin.StandInDataSource;

class RestoreExecutorTest extends ExecutorTestBase {

    @Test
    void systemRestoreOntoNewServerAsUserThenOverSysdba() throws Exception {
        backup.forSystemAll("full.dump");
        // A new data source on the same home starts with only SYSTEM but sees the same backup
        // files.
        StandInDataSource fresh = new StandInDataSource(home, SYSDBA_PASSWORD, "alice", "secret");
        // The restore runs as the data source user. SYSTEM already exists and keeps its settings
        // without a warning, and nothing else exists yet, so the list is empty.
        assertEquals(List.of(), new RestoreExecutor(fresh).forSystem("full.dump"));
        new BackupExecutor(fresh).forSystemAll("copy.dump");
        assertEquals(read("BACKUP/full.dump"), read("BACKUP/copy.dump"));

        // Over the seeded server, the two schemas and three tables already exist and each is
        // overwritten with a warning, five in all. The SYSTEM and SALES catalog keys are skipped
        // without one.
        assertEquals(5, restore.forSystem(SYSDBA_PASSWORD, "full.dump").size());
    }

    @Test
    void catalogRestoreCreatesTargetWithDefaults() throws Exception {
        backup.forCatalog("SALES", "sales.dump");
        // COPY doesn't exist, so it is created and the file's SALES objects are renamed under it;
        // nothing is overwritten.
        assertEquals(List.of(), restore.forCatalog("SALES", "COPY", "sales.dump"));
        Properties state = state();
        assertEquals("UTF8 GMT+08:00", state.getProperty("COPY"));
        assertEquals("1,apple", state.getProperty("COPY/ORDERS/ITEMS"));
        assertEquals("ann", state.getProperty("COPY/HR/STAFF"));

        // a failed restore still hands the pooled connection back on the catalog it started on
        Connection pooled = dataSource.getConnection();
        // none.dump doesn't exist, so the restore fails, and the pooled connection must still end
        // on SYSTEM.
        assertThrows(SQLException.class, () -> new RestoreExecutor(pool(pooled)).forCatalog("SALES", "COPY", "none.dump"));
        assertEquals("SYSTEM", pooled.getCatalog());
    }

    @Test
    void schemaRestoreUnderNewNameInNewCatalog() throws Exception {
        backup.forSchema("SALES", "ORDERS", "orders.dump");
        // The arguments are the schema in the file, the target catalog, the new schema name and
        // the file. NEWDB is created, and ORDERS2 keeps the owner bob from the file.
        assertEquals(List.of(), restore.forSchema("ORDERS", "NEWDB", "ORDERS2", "orders.dump"));
        Properties state = state();
        assertEquals("UTF8 GMT+08:00", state.getProperty("NEWDB"));
        assertEquals("bob", state.getProperty("NEWDB/ORDERS2"));
        assertEquals("1,apple", state.getProperty("NEWDB/ORDERS2/ITEMS"));
        assertEquals("1,3.5", state.getProperty("NEWDB/ORDERS2/PRICES"));
        // The schema backup holds only ORDERS, so HR is not restored.
        assertNull(state.getProperty("NEWDB/HR"));
    }

    @Test
    void tableRestoreUnderNewNamesWithGivenOwner() throws Exception {
        backup.forTable("SALES", "ORDERS", "ITEMS", "items.dump");
        // Because the owner carol is given, the new schema S2 is created under her rather than
        // under the file's owner.
        assertEquals(List.of(), restore.forTable("ORDERS", "ITEMS", "NEWDB", "S2", "carol", "T2", "items.dump"));
        Properties state = state();
        assertEquals("UTF8 GMT+08:00", state.getProperty("NEWDB"));
        assertEquals("carol", state.getProperty("NEWDB/S2"));
        assertEquals("1,apple", state.getProperty("NEWDB/S2/T2"));
    }

    @Test
    void missingCatalogTakesGivenSettingsAndExistingKeepsItsOwn() throws Exception {
        backup.forCatalog("SALES", "sales.dump");
        restore.forCatalog("SALES", "LATIN", StandardCharsets.ISO_8859_1, ZoneOffset.UTC, "sales.dump");
        restore.forCatalog("SALES", "EAST", ZoneOffset.of("+05:30"), "sales.dump");
        restore.forCatalog("SALES", "SALES", StandardCharsets.US_ASCII, ZoneOffset.of("-05:00"), "sales.dump");
        Properties state = state();
        // ISO-8859-1 and UTC reach the server as ISO88591 and GMT+00:00.
        assertEquals("ISO88591 GMT+00:00", state.getProperty("LATIN"));
        // Given only a zone, the character set defaults to UTF8.
        assertEquals("UTF8 GMT+05:30", state.getProperty("EAST"));
        // SALES already exists, so it keeps its own settings despite the given US-ASCII and
        // -05:00.
        assertEquals("UTF8 GMT+08:00", state.getProperty("SALES"));
    }

    @Test
    void tableRestoreMakesSchemaPerCatalogOwnedByCurrentUser() throws Exception {
        backup.forTable("SALES", "ORDERS", "ITEMS", "items.dump");
        // SALES holds an ORDERS schema too: that must not stop its creation in OTHER
        assertEquals(List.of(), restore.forTable("ORDERS", "ITEMS", "OTHER", "ORDERS", "ITEMS", "items.dump"));
        Properties state = state();
        // With no owner given, the new schema is owned by the connected user, alice.
        assertEquals("alice", state.getProperty("OTHER/ORDERS"));
        assertEquals("1,apple", state.getProperty("OTHER/ORDERS/ITEMS"));
    }

    @Test
    void namesNeedingQuotesGoThroughBackupAndRestore() throws Exception {
        backup.forTable("SALES", "ORDERS", "ITEMS", "items.dump");
        // This six-argument form leaves the owner out; the target names hold a hyphen, a space and
        // a dot.
        restore.forTable("ORDERS", "ITEMS", "1st-db", "my schema", "a.b", "items.dump");
        backup.forTable("1st-db", "my schema", "a.b", "it's.dump");
        // The file name holds a single quote and the schema a double quote, so each must reach the
        // server quoted, with that quote doubled, for the statement to parse.
        restore.forTable("my schema", "a.b", "2nd-db", "q\"s", "x-y", "it's.dump");
        assertEquals("1,apple", state().getProperty("2nd-db/q\"s/x-y"));
    }

    @Test
    void warningsFollowChainOrder() throws Exception {
        backup.forSchema("SALES", "ORDERS", "orders.dump");
        // The three overwritten keys are met in sorted name order and chained in that order, and
        // the list follows the chain.
        assertEquals(List.of("Overwrote SALES/ORDERS", "Overwrote SALES/ORDERS/ITEMS", "Overwrote SALES/ORDERS/PRICES"),
                restore.forSchema("ORDERS", "SALES", "ORDERS", "orders.dump"));
    }
}
