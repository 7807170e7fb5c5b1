/*
 * Checks each BackupExecutor entry point against the in-memory server that ExecutorTestBase seeds
 * before every test. It reads the written files back as Properties keyed by catalog/schema/table
 * paths. The tests cover system, incremental, catalog, schema and table backups, the generated
 * file names, the refusal of .. path segments, and the name and folder settings.
 */
package com.pelvovex.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Year;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class BackupExecutorTest extends ExecutorTestBase {

    @Test
    void systemBackupAsSysdbaOrDataSourceUser() throws Exception {
        backup.forSystemAllWithPassword(SYSDBA_PASSWORD, "full.dump");
        Properties full = read("BACKUP/full.dump");
        // Besides the seeded SALES objects, a system backup also holds the SYSTEM catalog's own
        // settings.
        assertEquals("UTF8 GMT+08:00", full.getProperty("SYSTEM"));
        assertEquals("1,apple", full.getProperty("SALES/ORDERS/ITEMS"));
        assertEquals("ann", full.getProperty("SALES/HR/STAFF"));

        // Without a file name the executor generates one: SYSTEM_, then fourteen digits from the
        // date-time pattern, then .dump.
        String asSysdba = backup.forSystemAllWithPassword(SYSDBA_PASSWORD);
        assertTrue(asSysdba.matches("SYSTEM_\\d{14}\\.dump"), asSysdba);
        assertEquals(full, read("BACKUP/" + asSysdba));
        // Deleting the file means that, if the next backup lands in the same second and gets the
        // same name, the read below still checks a file that backup wrote.
        Files.delete(home.resolve("BACKUP/" + asSysdba));
        // Without a password the backup runs as the data source user and yields the same content.
        assertEquals(full, read("BACKUP/" + backup.forSystemAll()));
        // A wrong SYSDBA password is refused at login.
        assertThrows(SQLException.class, () -> backup.forSystemAllWithPassword("wrong", "x.dump"));
    }

    @Test
    void incrementalAppendAddsOnlyWhatChanged() throws Exception {
        backup.forSystemAll("inc.dump");
        int lines = Files.readAllLines(home.resolve("BACKUP/inc.dump")).size();
        // ITEMS now holds STAFF's rows
        restore.forTable("HR", "STAFF", "SALES", "ORDERS", "ITEMS", "seed.dump");

        // The append compares with the file and writes only keys whose value differs, here
        // SALES/ORDERS/ITEMS alone, so the file grows by one line.
        backup.forSystemAppendWithPassword(SYSDBA_PASSWORD, "inc.dump");
        assertEquals(lines + 1, Files.readAllLines(home.resolve("BACKUP/inc.dump")).size());
        // Properties loading keeps the later of two lines for a key, so the appended ann wins over
        // the first 1,apple.
        assertEquals("ann", read("BACKUP/inc.dump").getProperty("SALES/ORDERS/ITEMS"));
        backup.forSystemAppend("inc.dump");
        // With nothing changed the second append adds no entry, so the count stays at lines + 1.
        assertEquals(lines + 1, Files.readAllLines(home.resolve("BACKUP/inc.dump")).size());

        // Appending to a file that doesn't exist compares against nothing, so every object is
        // written and the content equals the merged inc.dump.
        backup.forSystemAppend("new.dump");
        assertEquals(read("BACKUP/inc.dump"), read("BACKUP/new.dump"));
    }

    @Test
    void catalogBackupHoldsThatCatalogOnly() throws Exception {
        String name = backup.forCatalog("SALES");
        assertTrue(name.matches("CATALOG_SALES_\\d{14}\\.dump"), name);
        // The set is the SALES catalog key and its schemas and tables, but not SYSTEM.
        assertEquals(Set.of("SALES", "SALES/ORDERS", "SALES/ORDERS/ITEMS", "SALES/ORDERS/PRICES", "SALES/HR",
                "SALES/HR/STAFF"), read("BACKUP/" + name).stringPropertyNames());

        // a failed backup still hands the pooled connection back on the catalog it started on
        Connection pooled = dataSource.getConnection();
        // A directory named taken sits where the backup file would go, so writing it fails after
        // the backup has begun.
        Files.createDirectories(home.resolve("BACKUP/taken"));
        assertThrows(SQLException.class, () -> new BackupExecutor(pool(pooled)).forCatalog("SALES", "taken"));
        // The pool's close leaves the connection open, so its catalog shows whether the executor
        // switched back to SYSTEM.
        assertEquals("SYSTEM", pooled.getCatalog());
    }

    @Test
    void schemaBackupHoldsThatSchemaOnly() throws Exception {
        String name = backup.forSchema("SALES", "ORDERS");
        assertTrue(name.matches("SCHEMA_SALES_ORDERS_\\d{14}\\.dump"), name);
        // Only ORDERS and its tables are included; the SALES catalog key and HR are not.
        assertEquals(Set.of("SALES/ORDERS", "SALES/ORDERS/ITEMS", "SALES/ORDERS/PRICES"),
                read("BACKUP/" + name).stringPropertyNames());
    }

    @Test
    void tableBackupHoldsThatTableOnly() throws Exception {
        String name = backup.forTable("SALES", "ORDERS", "PRICES");
        assertTrue(name.matches("TABLE_SALES_ORDERS_PRICES_\\d{14}\\.dump"), name);
        assertEquals(Set.of("SALES/ORDERS/PRICES"), read("BACKUP/" + name).stringPropertyNames());
    }

    @Test
    void dotDotSegmentIsRefusedBeforeConnecting() throws Exception {
        // a wrong password would be refused on connecting: the name is refused first
        SQLException refused = assertThrows(SQLException.class,
                () -> backup.forSystemAllWithPassword("wrong", "../x.dump"));
        assertEquals("Invalid backup file name: ../x.dump", refused.getMessage());
        // A .. segment between backslashes is refused as well.
        assertThrows(SQLException.class, () -> backup.forTable("SALES", "ORDERS", "ITEMS", "a\\..\\x.dump"));
        try (Stream<Path> files = Files.walk(home)) {
            // Only seed.dump exists under home, so neither refused name left a file anywhere.
            assertEquals(1, files.filter(Files::isRegularFile).count());
        }

        // Two dots inside a segment do not form a .. segment, so this name is accepted.
        backup.forSchema("SALES", "ORDERS", "a..b.dump");
        assertTrue(Files.exists(home.resolve("BACKUP/a..b.dump")));
    }

    @Test
    void settingsShapeGeneratedNamesAndFolder() throws Exception {
        // With the pattern yyyy, the stamp in a generated name is the current year alone.
        backup.setDateTimeFormatPattern("yyyy");
        // The prefix takes the place of the BACKUP folder, so the file lands in home/ARCHIVE.
        backup.setBackupPathPrefix("/ARCHIVE");
        String name = backup.forTable("SALES", "ORDERS", "ITEMS");
        assertEquals("TABLE_SALES_ORDERS_ITEMS_" + Year.now() + ".dump", name);
        assertTrue(Files.exists(home.resolve("ARCHIVE/" + name)));

        restore.setBackupPathPrefix("/ARCHIVE");
        // The restore executor needs the same prefix to find the file. ITEMS goes into the
        // existing SALES/HR as a new key, so no overwrite warning is raised.
        assertEquals(List.of(), restore.forTable("ORDERS", "ITEMS", "SALES", "HR", "bob", "ITEMS", name));
    }
}
