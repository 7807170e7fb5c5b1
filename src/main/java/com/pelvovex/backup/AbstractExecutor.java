/*
 * Holds the connection source and backup-file naming settings that subclasses read directly, plus
 * two helpers for JDBC work: one switches a connection's current database with a quoted USE
 * statement, the other turns a chain of SQL warnings into a list of messages. The settings are
 * mutable through setters, so a change affects only calls made after it.
 */
package com.pelvovex.backup;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractExecutor {

    /**
     * Catalog that system-level backups switch to before running their statement.
     */
    public static final String SYSTEM_CATALOG_NAME = "SYSTEM";
    /**
     * User name paired with a caller-supplied password when a backup must connect as the system
     * manager.
     */
    public static final String SYSTEM_MANAGER_NAME = "SYSDBA";

    public static final String DATABASE_PATH_PREFIX = "/XHOME";

    /**
     * 备份文件相对目录
     */
    protected String backupPathPrefix = "/BACKUP";

    /**
     * 备份文件中日期时间的格式
     */
    protected String dateTimeFormatPattern = "yyyyMMddHHmmss";

    /**
     * Every connection the executors open comes from here; replacing it affects only later calls.
     */
    protected DataSource dataSource;

    public AbstractExecutor(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * 获取备份文件相对目录前缀
     * @return 返回当前备份文件相对目录前缀
     */
    public String getBackupPathPrefix() {
        return backupPathPrefix;
    }

    /**
     * 设置备份文件相对目录前缀
     * @param backupPathPrefix 备份文件相对目录前缀
     */
    public void setBackupPathPrefix(String backupPathPrefix) {
        this.backupPathPrefix = backupPathPrefix;
    }

    /**
     * 获取备份文件名中使用的日期时间格式
     * @return 返回当前备份文件名中使用的日期时间格式
     */
    public String getDateTimeFormatPattern() {
        return dateTimeFormatPattern;
    }

    /**
     * 设置备份文件名中使用的日期时间格式
     * @param dateTimeFormatPattern 备份文件名中的日期时间格式
     */
    public void setDateTimeFormatPattern(String dateTimeFormatPattern) {
        this.dateTimeFormatPattern = dateTimeFormatPattern;
    }

    /**
     * 获取当前使用的DataSource
     * @return 返回当前使用的DataSource
     */
    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * 设置使用的DataSource
     * @param dataSource DataSource
     */
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * 使用指定的数据库
     * @param connection JDBC连接
     * @param catalogName 数据库名称
     * @throws SQLException SQL异常
     */
    protected void useCatalog(@NotNull Connection connection, String catalogName) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // With alwaysQuote false, a simple identifier passes unchanged and any other name is
            // wrapped in double quotes with embedded quotes doubled, so the name stays one
            // identifier inside the statement.
            statement.execute("USE " + statement.enquoteIdentifier(catalogName, false));
        }
    }

    /**
     * 获取SQL警告信息
     * @param sqlWarning 第一个SQL警告对象
     * @return 返回包含所有SQL警告信息的集合
     */
    protected List<String> getSqlWarningMessages(SQLWarning sqlWarning) {
        List<String> messages = new ArrayList<>();
        // No warnings gives an empty list, never null.
        if (sqlWarning == null) return messages;
        messages.add(sqlWarning.getLocalizedMessage());
        // Follows getNextWarning until it returns null, so a chain of three warnings yields three
        // messages in chain order.
        while ((sqlWarning = sqlWarning.getNextWarning()) != null) {
            messages.add(sqlWarning.getLocalizedMessage());
        }
        return messages;
    }
}
