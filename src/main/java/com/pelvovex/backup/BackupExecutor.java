/*
 * Runs server-side BACKUP statements for the whole system, one database, one schema or one table,
 * writing to a file under backupPathPrefix. Each method that takes a file name validates it before
 * connecting, records the connection's current catalog, switches with USE to the catalog the
 * statement acts on, runs one BACKUP statement, and switches back in a finally block before the
 * connection closes. Overloads without a file name build one from a kind prefix, the object names
 * and the local time formatted with dateTimeFormatPattern, delegate, and return that name. The
 * WithPassword variants connect as SYSDBA with the given password; the others use the data
 * source's default credentials.
 */
package com.pelvovex.backup;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.sql.DataSource;

public class BackupExecutor extends AbstractExecutor {


    public BackupExecutor(DataSource dataSource) {
        super(dataSource);
    }

    /**
     * Splits on forward and back slashes and rejects any segment that is exactly "..", so
     * "a/../x.dump" fails while "a..b.dump" passes; otherwise it joins prefix and name with one
     * slash, e.g. "/BACKUP" and "a/x.dump" give "/BACKUP/a/x.dump". Called before any connection
     * is opened, so a rejected name opens none.
     */
    private String resolveBackupFilePath(String backupFileName) throws SQLException {
        for (String segment : backupFileName.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                throw new SQLException("Invalid backup file name: " + backupFileName);
            }
        }
        return String.format("%s/%s", backupPathPrefix, backupFileName);
    }

    //region backup system
    public void forSystemAllWithPassword(String sysdbaPassword, String backupFileName) throws SQLException {
        String backupFilePath = resolveBackupFilePath(backupFileName);
        // The explicit user and password replace whatever credentials the data source would use by
        // default.
        try (Connection connection = dataSource.getConnection(SYSTEM_MANAGER_NAME, sysdbaPassword)) {
            // Captured before switching so the finally block can put the connection back where it
            // started.
            String currentCatalogName = connection.getCatalog();
            useCatalog(connection, SYSTEM_CATALOG_NAME);
            try (Statement statement = connection.createStatement()) {
                // Single quotes in the path are doubled so it stays one SQL string literal, e.g.
                // "/BACKUP/o'k.dump" becomes '/BACKUP/o''k.dump'.
                String sql = String.format("BACKUP SYSTEM TO '%s'", backupFilePath.replace("'", "''"));
                statement.execute(sql);
            } finally {
                // Puts the connection back on the catalog it started on, also when the backup
                // fails.
                useCatalog(connection, currentCatalogName);
            }
        }
    }

    /**
     * Returns only the generated name relative to the prefix, shaped "SYSTEM_<timestamp>.dump",
     * not the full path.
     */
    public String forSystemAllWithPassword(String sysdbaPassword) throws SQLException {
        // ofPattern throws IllegalArgumentException if setDateTimeFormatPattern was given an
        // invalid pattern, before any connection is opened.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateTimeFormatPattern);
        String datetime = LocalDateTime.now().format(formatter);
        String backupFileName = String.format("SYSTEM_%s.dump", datetime);
        forSystemAllWithPassword(sysdbaPassword, backupFileName);
        return backupFileName;
    }

    /**
     * Incremental system backup appended to the named file, connecting as SYSDBA; unlike the full
     * backup, there is no overload that generates a name.
     */
    public void forSystemAppendWithPassword(String sysdbaPassword, String backupFileName) throws SQLException {
        String backupFilePath = resolveBackupFilePath(backupFileName);
        try (Connection connection = dataSource.getConnection(SYSTEM_MANAGER_NAME, sysdbaPassword)) {
            String currentCatalogName = connection.getCatalog();
            useCatalog(connection, SYSTEM_CATALOG_NAME);
            try (Statement statement = connection.createStatement()) {
                String sql = String.format("BACKUP SYSTEM INCREMENT APPEND TO '%s'", backupFilePath.replace("'", "''"));
                statement.execute(sql);
            } finally {
                useCatalog(connection, currentCatalogName);
            }
        }
    }

    /**
     * Same full system backup as the password variant, but with the data source's default
     * credentials.
     */
    public void forSystemAll(String backupFileName) throws SQLException {
        String backupFilePath = resolveBackupFilePath(backupFileName);
        try (Connection connection = dataSource.getConnection()) {
            String currentCatalogName = connection.getCatalog();
            useCatalog(connection, SYSTEM_CATALOG_NAME);
            try (Statement statement = connection.createStatement()) {
                String sql = String.format("BACKUP SYSTEM TO '%s'", backupFilePath.replace("'", "''"));
                statement.execute(sql);
            } finally {
                useCatalog(connection, currentCatalogName);
            }
        }
    }

    /**
     * Generates "SYSTEM_<timestamp>.dump" and returns it relative to the prefix.
     */
    public String forSystemAll() throws SQLException {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateTimeFormatPattern);
        String datetime = LocalDateTime.now().format(formatter);
        String backupFileName = String.format("SYSTEM_%s.dump", datetime);
        forSystemAll(backupFileName);
        return backupFileName;
    }

    /**
     * Incremental append backup with the data source's default credentials.
     */
    public void forSystemAppend(String backupFileName) throws SQLException {
        String backupFilePath = resolveBackupFilePath(backupFileName);
        try (Connection connection = dataSource.getConnection()) {
            String currentCatalogName = connection.getCatalog();
            useCatalog(connection, SYSTEM_CATALOG_NAME);
            try (Statement statement = connection.createStatement()) {
                String sql = String.format("BACKUP SYSTEM INCREMENT APPEND TO '%s'", backupFilePath.replace("'", "''"));
                statement.execute(sql);
            } finally {
                useCatalog(connection, currentCatalogName);
            }
        }
    }
    //endregion

    //region backup catalog
    public void forCatalog(String targetCatalogName, String backupFileName) throws SQLException {
        String backupFilePath = resolveBackupFilePath(backupFileName);
        try (Connection connection = dataSource.getConnection()) {
            String currentCatalogName = connection.getCatalog();
            useCatalog(connection, targetCatalogName);
            try (Statement statement = connection.createStatement()) {
                String sql = String.format("BACKUP DATABASE TO '%s'", backupFilePath.replace("'", "''"));
                statement.execute(sql);
            } finally {
                useCatalog(connection, currentCatalogName);
            }
        }
    }

    public String forCatalog(String targetCatalogName) throws SQLException {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateTimeFormatPattern);
        String datetime = LocalDateTime.now().format(formatter);
        // Catalog names go into the file name unescaped, e.g. "sales" gives
        // "CATALOG_sales_<timestamp>.dump"; the result still passes through resolveBackupFilePath.
        String backupFileName = String.format("CATALOG_%s_%s.dump", targetCatalogName, datetime);
        forCatalog(targetCatalogName, backupFileName);
        return backupFileName;
    }
    //endregion

    //region backup schema
    public void forSchema(String targetCatalogName, String targetSchemaName, String backupFileName) throws SQLException {
        String backupFilePath = resolveBackupFilePath(backupFileName);
        try (Connection connection = dataSource.getConnection()) {
            String currentCatalogName = connection.getCatalog();
            useCatalog(connection, targetCatalogName);
            try (Statement statement = connection.createStatement()) {
                // The schema name is quoted as an identifier and the path is escaped as a literal,
                // two different quoting rules for the two slots.
                String sql = String.format("BACKUP SCHEMA %s TO '%s'",
                        statement.enquoteIdentifier(targetSchemaName, false),
                        backupFilePath.replace("'", "''"));
                statement.execute(sql);
            } finally {
                useCatalog(connection, currentCatalogName);
            }
        }
    }

    public String forSchema(String targetCatalogName, String targetSchemaName) throws SQLException {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateTimeFormatPattern);
        String datetime = LocalDateTime.now().format(formatter);
        // E.g. catalog "sales" and schema "app" give "SCHEMA_sales_app_<timestamp>.dump".
        String backupFileName = String.format("SCHEMA_%s_%s_%s.dump", targetCatalogName, targetSchemaName, datetime);
        forSchema(targetCatalogName, targetSchemaName, backupFileName);
        return backupFileName;
    }
    //endregion

    //region backup table
    public void forTable(String targetCatalogName, String targetSchemaName, String targetTableName, String backupFileName) throws SQLException {
        String backupFilePath = resolveBackupFilePath(backupFileName);
        try (Connection connection = dataSource.getConnection()) {
            String currentCatalogName = connection.getCatalog();
            useCatalog(connection, targetCatalogName);
            try (Statement statement = connection.createStatement()) {
                // Each part is quoted separately so a dot inside either name cannot split it into
                // more parts.
                String sql = String.format("BACKUP TABLE %s.%s TO '%s'",
                        statement.enquoteIdentifier(targetSchemaName, false),
                        statement.enquoteIdentifier(targetTableName, false),
                        backupFilePath.replace("'", "''"));
                statement.execute(sql);
            } finally {
                useCatalog(connection, currentCatalogName);
            }
        }
    }

    public String forTable(String targetCatalogName, String targetSchemaName, String targetTableName) throws SQLException {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateTimeFormatPattern);
        String datetime = LocalDateTime.now().format(formatter);
        // E.g. "sales", "app", "orders" give "TABLE_sales_app_orders_<timestamp>.dump", returned
        // relative to the prefix.
        String backupFileName = String.format("TABLE_%s_%s_%s_%s.dump", targetCatalogName, targetSchemaName, targetTableName, datetime);
        forTable(targetCatalogName, targetSchemaName, targetTableName, backupFileName);
        return backupFileName;
    }
    //endregion

}
