package com.pelvovex.backup;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInDataSource;

/**
 * Starts each test on a stand-in server loaded, through RestoreExecutor.forSystem, with catalog
 * SALES: schema ORDERS (tables ITEMS, PRICES) and schema HR (table STAFF), owned by bob.
 */
abstract class ExecutorTestBase {

    static final String SYSDBA_PASSWORD = "sys";

    @TempDir
    Path home;

    DataSource dataSource;
    BackupExecutor backup;
    RestoreExecutor restore;

    @BeforeEach
    void load() throws IOException, SQLException {
        dataSource = new StandInDataSource(home, SYSDBA_PASSWORD, "alice", "secret");
        backup = new BackupExecutor(dataSource);
        restore = new RestoreExecutor(dataSource);
        Files.createDirectories(home.resolve("BACKUP"));
        Files.writeString(home.resolve("BACKUP/seed.dump"), String.join("\n",
                "SALES=UTF8 GMT+08:00",
                "SALES/ORDERS=bob",
                "SALES/ORDERS/ITEMS=1,apple",
                "SALES/ORDERS/PRICES=1,3.5",
                "SALES/HR=bob",
                "SALES/HR/STAFF=ann"));
        restore.forSystem(SYSDBA_PASSWORD, "seed.dump");
    }

    /** A backup file under home. */
    Properties read(String path) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(home.resolve(path))) {
            properties.load(reader);
        }
        return properties;
    }

    /** A pool of one: each getConnection hands out {@code pooled}, whose close keeps it open. */
    DataSource pool(Connection pooled) {
        return (DataSource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {DataSource.class},
                (p, m, a) -> pooled);
    }

    /** The server's objects, read through a system backup. */
    Properties state() throws IOException, SQLException {
        new BackupExecutor(dataSource).forSystemAll("state.dump");
        return read("BACKUP/state.dump");
    }
}
