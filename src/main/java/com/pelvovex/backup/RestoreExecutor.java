package com.pelvovex.backup;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.ZoneOffset;
import java.util.List;

import javax.sql.DataSource;

import lombok.val;
import org.jetbrains.annotations.NotNull;

/**
 * 提供 restore 的各种方法 Catalog 表示数据库, Schema 表示数据库下的 Schema.
 * 指定默认值 数据库字符集: UTF-8 时区: +08:00
 */
public class RestoreExecutor extends AbstractExecutor {

  /** 恢复后, 数据库的默认字符集 */
  private static final Charset DEFAULT_CATALOG_CHARSET = StandardCharsets.UTF_8;
  /** 恢复后, 数据库的默认时区 */
  private static final ZoneOffset DEFAULT_CATALOG_ZONE_OFFSET = ZoneOffset.of("+08:00");

  public RestoreExecutor(DataSource dataSource) {
    super(dataSource);
  }

  /**
   * 恢复系统数据.
   *
   * <p>SYSDBA 身份连接.
   *
   * @param backupFileName 备份文件名
   * @return 警告信息
   * @throws SQLException
   */
  public List<String> forSystem(String sysdbaPassword, String backupFileName) throws SQLException {
    // The backup path is the inherited prefix and the file name joined by "/", e.g. prefix /bak
    // and x.exp give /bak/x.exp. The file name is not checked for separators.
    val backupFilePath = String.format("%s/%s", backupPathPrefix, backupFileName);
    // Connects explicitly as SYSDBA with the given password instead of the data source's default
    // user.
    try (val connection = dataSource.getConnection(SYSTEM_MANAGER_NAME, sysdbaPassword)) {
      return executeSystemRestore(backupFilePath, connection);
    }
  }

  /**
   * 恢复系统数据.
   *
   * <p>使用数据源默认的身份连接.
   *
   * @param backupFileName 备份文件名
   * @return 警告信息
   * @throws SQLException
   */
  public List<String> forSystem(String backupFileName) throws SQLException {
    val backupFilePath = String.format("%s/%s", backupPathPrefix, backupFileName);
    // Uses the data source's default credentials. The system restore then runs under whatever user
    // that is.
    try (val connection = dataSource.getConnection()) {
      return executeSystemRestore(backupFilePath, connection);
    }
  }

  /**
   * 恢复 catalog.
   *
   * @param sourceCatalogName 源 catalog 名字
   * @param targetCatalogName 目标 catalog 名字, 不存在时会创建
   * @param targetCatalogCharset 目标 catalog 的字符集 (数据库)
   * @param targetCatalogZoneOffset 目标 catalog 的时区
   * @param backupFileName 备份文件名
   * @return 警告信息
   * @throws SQLException
   */
  public List<String> forCatalog(
      String sourceCatalogName,
      String targetCatalogName,
      Charset targetCatalogCharset,
      ZoneOffset targetCatalogZoneOffset,
      String backupFileName)
      throws SQLException {
    val backupFilePath = String.format("%s/%s", backupPathPrefix, backupFileName);
    try (val connection = dataSource.getConnection()) {
      createCatalogIfNotExisted(
          connection, targetCatalogName, targetCatalogCharset, targetCatalogZoneOffset);
      // Read after createCatalogIfNotExisted, which switches back on its own, so this is still the
      // caller's catalog.
      val currentCatalogName = connection.getCatalog();
      // RESTORE DATABASE runs inside the target catalog. The source name in the statement only
      // selects what to read from the backup file.
      useCatalog(connection, targetCatalogName);
      List<String> sqlWarningMessages;
      try (val statement = connection.createStatement()) {
        // Identifiers and the path go through the quoting helpers, so names with spaces or quotes
        // still form one token each.
        val sql =
            String.format(
                "RESTORE DATABASE %s FROM %s",
                quoteIdentifier(sourceCatalogName),
                quoteLiteral(backupFilePath));
        statement.execute(sql);
        sqlWarningMessages = getSqlWarningMessages(statement.getWarnings());
      } finally {
        // Returns the connection to the catalog it had before the restore, also when it fails.
        useCatalog(connection, currentCatalogName);
      }
      return sqlWarningMessages;
    }
  }

  /**
   * 恢复 catalog. 采用默认的时区.
   *
   * @param sourceCatalogName 源 catalog 名字
   * @param targetCatalogName 目标 catalog 名字, 不存在时会创建
   * @param targetCatalogCharset 目标 catalog 的字符集 (数据库)
   * @param backupFileName 备份文件名
   * @return 警告信息
   * @throws SQLException
   */
  public List<String> forCatalog(
      String sourceCatalogName,
      String targetCatalogName,
      Charset targetCatalogCharset,
      String backupFileName)
      throws SQLException {
    return forCatalog(
        sourceCatalogName,
        targetCatalogName,
        targetCatalogCharset,
        DEFAULT_CATALOG_ZONE_OFFSET,
        backupFileName);
  }

  /**
   * 恢复 catalog. 采用默认的字符集.
   *
   * @param sourceCatalogName 源 catalog 名字
   * @param targetCatalogName 目标 catalog 名字, 不存在时会创建
   * @param targetCatalogZoneOffset 目标 catalog 的时区
   * @param backupFileName 备份文件名
   * @return 警告信息
   * @throws SQLException
   */
  public List<String> forCatalog(
      String sourceCatalogName,
      String targetCatalogName,
      ZoneOffset targetCatalogZoneOffset,
      String backupFileName)
      throws SQLException {
    return forCatalog(
        sourceCatalogName,
        targetCatalogName,
        DEFAULT_CATALOG_CHARSET,
        targetCatalogZoneOffset,
        backupFileName);
  }

  /**
   * 恢复 catalog. 采用默认的字符集和默认的时区.
   *
   * @param sourceCatalogName 源 catalog 名字
   * @param targetCatalogName 目标 catalog 名字, 不存在时会创建
   * @param backupFileName 备份文件名
   * @return 警告信息
   * @throws SQLException
   */
  public List<String> forCatalog(
      String sourceCatalogName, String targetCatalogName, String backupFileName)
      throws SQLException {
    return forCatalog(
        sourceCatalogName,
        targetCatalogName,
        DEFAULT_CATALOG_CHARSET,
        DEFAULT_CATALOG_ZONE_OFFSET,
        backupFileName);
  }

  /**
   * 恢复 catalog 下的 Schema.
   *
   * <p>若指定的 Catalog 不存在，则会创建.
   *
   * @param sourceSchemaName 源 Schema 名字
   * @param targetCatalogName 目标 catalog 名字
   * @param targetCatalogCharset 目标 catalog 的字符集 (数据库)
   * @param targetCatalogZoneOffset 目标 catalog 的时区
   * @param targetSchemaName 目标 Schema 名字
   * @param backupFileName 备份文件名
   * @return 警告信息
   * @throws SQLException
   */
  public List<String> forSchema(
      String sourceSchemaName,
      String targetCatalogName,
      Charset targetCatalogCharset,
      ZoneOffset targetCatalogZoneOffset,
      String targetSchemaName,
      String backupFileName)
      throws SQLException {
    val backupFilePath = String.format("%s/%s", backupPathPrefix, backupFileName);
    // forSchema does not switch back afterwards. The connection is closed when this block ends.
    try (val connection = dataSource.getConnection()) {
      createCatalogIfNotExisted(
          connection, targetCatalogName, targetCatalogCharset, targetCatalogZoneOffset);
      // RESTORE SCHEMA creates the renamed schema in the current catalog, so the switch must come
      // before it.
      useCatalog(connection, targetCatalogName);
      try (val statement = connection.createStatement()) {
        val sql =
            String.format(
                "RESTORE SCHEMA %s RENAME TO %s FROM %s",
                quoteIdentifier(sourceSchemaName),
                quoteIdentifier(targetSchemaName),
                quoteLiteral(backupFilePath));
        statement.execute(sql);
        return getSqlWarningMessages(statement.getWarnings());
      }
    }
  }

  /**
   * 恢复 catalog 下的 Schema. 采用默认的时区.
   *
   * <p>若指定的 Catalog 不存在，则会创建.
   *
   * @param sourceSchemaName 源 Schema 名字
   * @param targetCatalogName 目标 catalog 名字
   * @param targetCatalogCharset 目标 catalog 的字符集 (数据库)
   * @param targetSchemaName 目标 Schema 名字
   * @param backupFileName 备份文件名
   * @return 警告信息
   * @throws SQLException
   */
  public List<String> forSchema(
      String sourceSchemaName,
      String targetCatalogName,
      Charset targetCatalogCharset,
      String targetSchemaName,
      String backupFileName)
      throws SQLException {
    return forSchema(
        sourceSchemaName,
        targetCatalogName,
        targetCatalogCharset,
        DEFAULT_CATALOG_ZONE_OFFSET,
        targetSchemaName,
        backupFileName);
  }

  /**
   * 恢复 catalog 下的 Schema. 采用默认的字符集.
   *
   * <p>若指定的 Catalog 不存在，则会创建.
   *
   * @param sourceSchemaName 源 Schema 名字
   * @param targetCatalogName 目标 catalog 名字
   * @param targetCatalogZoneOffset 目标 catalog 的时区
   * @param targetSchemaName 目标 Schema 名字
   * @param backupFileName 备份文件名
   * @return 警告信息
   * @throws SQLException
   */
  public List<String> forSchema(
      String sourceSchemaName,
      String targetCatalogName,
      ZoneOffset targetCatalogZoneOffset,
      String targetSchemaName,
      String backupFileName)
      throws SQLException {
    return forSchema(
        sourceSchemaName,
        targetCatalogName,
        DEFAULT_CATALOG_CHARSET,
        targetCatalogZoneOffset,
        targetSchemaName,
        backupFileName);
  }

  /**
   * 恢复 catalog 下的 Schema. 采用默认的字符集和默认的时区.
   *
   * <p>若指定的 Catalog 不存在，则会创建.
   *
   * @param sourceSchemaName 源 Schema 名字
   * @param targetCatalogName 目标 catalog 名字
   * @param targetSchemaName 目标 Schema 名字
   * @param backupFileName 备份文件名
   * @return 警告信息
   * @throws SQLException
   */
  public List<String> forSchema(
      String sourceSchemaName,
      String targetCatalogName,
      String targetSchemaName,
      String backupFileName)
      throws SQLException {
    return forSchema(
        sourceSchemaName,
        targetCatalogName,
        DEFAULT_CATALOG_CHARSET,
        DEFAULT_CATALOG_ZONE_OFFSET,
        targetSchemaName,
        backupFileName);
  }

  /**
   * 恢复 catalog 下的 Schema 下的 Table.
   *
   * <p>若指定的 Catalog 或 Schema 不存在，则会创建.
   *
   * @param sourceSchemaName 源 Schema 名字
   * @param sourceTableName 源 Table 名字
   * @param targetCatalogName 目标 Catalog 名字
   * @param targetCatalogCharset 目标 Catalog 的字符集 (数据库)
   * @param targetCatalogZoneOffset 目标 Catalog 的时区
   * @param targetSchemaName 目标 Schema 名字
   * @param targetSchemaOwnerName 目标 Schema 的 Owner 名
   * @param targetTableName 目标 Table 名字
   * @param backupFileName 备份文件名
   * @return 警告信息
   * @throws SQLException
   */
  public List<String> forTable(
      String sourceSchemaName,
      String sourceTableName,
      String targetCatalogName,
      Charset targetCatalogCharset,
      ZoneOffset targetCatalogZoneOffset,
      String targetSchemaName,
      String targetSchemaOwnerName,
      String targetTableName,
      String backupFileName)
      throws SQLException {
    val backupFilePath = String.format("%s/%s", backupPathPrefix, backupFileName);
    try (val connection = dataSource.getConnection()) {
      createCatalogIfNotExisted(
          connection, targetCatalogName, targetCatalogCharset, targetCatalogZoneOffset);
      // Catalog creation must come first, because the schema is created inside that catalog.
      createSchemaIfNotExisted(
          connection, targetCatalogName, targetSchemaName, targetSchemaOwnerName);
      // RESTORE TABLE resolves the target schema in the current catalog, so it runs after the
      // switch.
      useCatalog(connection, targetCatalogName);
      try (val statement = connection.createStatement()) {
        val sql =
            String.format(
                "RESTORE TABLE %s.%s RENAME TO %s.%s FROM %s",
                quoteIdentifier(sourceSchemaName),
                quoteIdentifier(sourceTableName),
                quoteIdentifier(targetSchemaName),
                quoteIdentifier(targetTableName),
                quoteLiteral(backupFilePath));
        statement.execute(sql);
        return getSqlWarningMessages(statement.getWarnings());
      }
    }
  }

  /**
   * 恢复 catalog 下的 Schema 下的 Table. 采用默认的时区.
   *
   * <p>若指定的 Catalog 或 Schema 不存在，则会创建.
   *
   * @param sourceSchemaName 源 Schema 名字
   * @param sourceTableName 源 Table 名字
   * @param targetCatalogName 目标 Catalog 名字
   * @param targetCatalogCharset 目标 Catalog 的字符集 (数据库)
   * @param targetSchemaName 目标 Schema 名字
   * @param targetSchemaOwnerName 目标 Schema 的 Owner 名
   * @param targetTableName 目标 Table 名字
   * @param backupFileName 备份文件名
   * @return 警告信息
   * @throws SQLException
   */
  public List<String> forTable(
      String sourceSchemaName,
      String sourceTableName,
      String targetCatalogName,
      Charset targetCatalogCharset,
      String targetSchemaName,
      String targetSchemaOwnerName,
      String targetTableName,
      String backupFileName)
      throws SQLException {
    return forTable(
        sourceSchemaName,
        sourceTableName,
        targetCatalogName,
        targetCatalogCharset,
        DEFAULT_CATALOG_ZONE_OFFSET,
        targetSchemaName,
        targetSchemaOwnerName,
        targetTableName,
        backupFileName);
  }

  /**
   * 恢复 catalog 下的 Schema 下的 Table. 采用默认的字符集.
   *
   * <p>若指定的 Catalog 或 Schema 不存在，则会创建.
   *
   * @param sourceSchemaName 源 Schema 名字
   * @param sourceTableName 源 Table 名字
   * @param targetCatalogName 目标 Catalog 名字
   * @param targetCatalogZoneOffset 目标 Catalog 的时区
   * @param targetSchemaName 目标 Schema 名字
   * @param targetSchemaOwnerName 目标 Schema 的 Owner 名
   * @param targetTableName 目标 Table 名字
   * @param backupFileName 备份文件名
   * @return 警告信息
   * @throws SQLException
   */
  public List<String> forTable(
      String sourceSchemaName,
      String sourceTableName,
      String targetCatalogName,
      ZoneOffset targetCatalogZoneOffset,
      String targetSchemaName,
      String targetSchemaOwnerName,
      String targetTableName,
      String backupFileName)
      throws SQLException {
    return forTable(
        sourceSchemaName,
        sourceTableName,
        targetCatalogName,
        DEFAULT_CATALOG_CHARSET,
        targetCatalogZoneOffset,
        targetSchemaName,
        targetSchemaOwnerName,
        targetTableName,
        backupFileName);
  }

  /**
   * 恢复 catalog 下的 Schema 下的 Table. 采用当前用户作为目标 Schema 的 Owner.
   *
   * <p>若指定的 Catalog 或 Schema 不存在，则会创建.
   *
   * @param sourceSchemaName 源 Schema 名字
   * @param sourceTableName 源 Table 名字
   * @param targetCatalogName 目标 Catalog 名字
   * @param targetCatalogCharset 目标 Catalog 的字符集 (数据库)
   * @param targetCatalogZoneOffset 目标 Catalog 的时区
   * @param targetSchemaName 目标 Schema 名字
   * @param targetTableName 目标 Table 名字
   * @param backupFileName 备份文件名
   * @return 警告信息
   * @throws SQLException
   */
  public List<String> forTable(
      String sourceSchemaName,
      String sourceTableName,
      String targetCatalogName,
      Charset targetCatalogCharset,
      ZoneOffset targetCatalogZoneOffset,
      String targetSchemaName,
      String targetTableName,
      String backupFileName)
      throws SQLException {
    // The owner lookup runs before the main forTable connection is opened, so two connections are
    // used one after the other.
    val targetSchemaOwnerName = getCurrentUsername();
    return forTable(
        sourceSchemaName,
        sourceTableName,
        targetCatalogName,
        targetCatalogCharset,
        targetCatalogZoneOffset,
        targetSchemaName,
        targetSchemaOwnerName,
        targetTableName,
        backupFileName);
  }

  /**
   * 恢复 catalog 下的 Schema 下的 Table. 采用默认的时区和默认的字符集.
   *
   * <p>若指定的 Catalog 或 Schema 不存在，则会创建.
   *
   * @param sourceSchemaName 源 Schema 名字
   * @param sourceTableName 源 Table 名字
   * @param targetCatalogName 目标 Catalog 名字
   * @param targetSchemaName 目标 Schema 名字
   * @param targetSchemaOwnerName 目标 Schema 的 Owner 名
   * @param targetTableName 目标 Table 名字
   * @param backupFileName 备份文件名
   * @return 警告信息
   * @throws SQLException
   */
  public List<String> forTable(
      String sourceSchemaName,
      String sourceTableName,
      String targetCatalogName,
      String targetSchemaName,
      String targetSchemaOwnerName,
      String targetTableName,
      String backupFileName)
      throws SQLException {
    return forTable(
        sourceSchemaName,
        sourceTableName,
        targetCatalogName,
        DEFAULT_CATALOG_CHARSET,
        DEFAULT_CATALOG_ZONE_OFFSET,
        targetSchemaName,
        targetSchemaOwnerName,
        targetTableName,
        backupFileName);
  }

  /**
   * 恢复 catalog 下的 Schema 下的 Table. 采用当前用户作为目标 Schema 的 Owner. 采用默认的时区.
   *
   * <p>若指定的 Catalog 或 Schema 不存在，则会创建.
   *
   * @param sourceSchemaName 源 Schema 名字
   * @param sourceTableName 源 Table 名字
   * @param targetCatalogName 目标 Catalog 名字
   * @param targetCatalogCharset 目标 Catalog 的字符集 (数据库)
   * @param targetSchemaName 目标 Schema 名字
   * @param targetTableName 目标 Table 名字
   * @param backupFileName 备份文件名
   * @return 警告信息
   * @throws SQLException
   */
  public List<String> forTable(
      String sourceSchemaName,
      String sourceTableName,
      String targetCatalogName,
      Charset targetCatalogCharset,
      String targetSchemaName,
      String targetTableName,
      String backupFileName)
      throws SQLException {
    val targetSchemaOwnerName = getCurrentUsername();
    return forTable(
        sourceSchemaName,
        sourceTableName,
        targetCatalogName,
        targetCatalogCharset,
        DEFAULT_CATALOG_ZONE_OFFSET,
        targetSchemaName,
        targetSchemaOwnerName,
        targetTableName,
        backupFileName);
  }

  /**
   * 恢复 catalog 下的 Schema 下的 Table. 采用当前用户作为目标 Schema 的 Owner. 采用默认的字符集.
   *
   * <p>若指定的 Catalog 或 Schema 不存在，则会创建.
   *
   * @param sourceSchemaName 源 Schema 名字
   * @param sourceTableName 源 Table 名字
   * @param targetCatalogName 目标 Catalog 名字
   * @param targetCatalogZoneOffset 目标 Catalog 的时区
   * @param targetSchemaName 目标 Schema 名字
   * @param targetTableName 目标 Table 名字
   * @param backupFileName 备份文件名
   * @return 警告信息
   * @throws SQLException
   */
  public List<String> forTable(
      String sourceSchemaName,
      String sourceTableName,
      String targetCatalogName,
      ZoneOffset targetCatalogZoneOffset,
      String targetSchemaName,
      String targetTableName,
      String backupFileName)
      throws SQLException {
    val targetSchemaOwnerName = getCurrentUsername();
    return forTable(
        sourceSchemaName,
        sourceTableName,
        targetCatalogName,
        DEFAULT_CATALOG_CHARSET,
        targetCatalogZoneOffset,
        targetSchemaName,
        targetSchemaOwnerName,
        targetTableName,
        backupFileName);
  }

  /**
   * 恢复 catalog 下的 Schema 下的 Table. 默认采用连接后，使用的用户作为目标 Schema 的 Owner. <br>
   * 采用默认的时区和字符集.
   *
   * <p>若指定的 Catalog 或 Schema 不存在，则会创建.
   *
   * @param sourceSchemaName 源 Schema 名字
   * @param sourceTableName 源 Table 名字
   * @param targetCatalogName 目标 Catalog 名字
   * @param targetSchemaName 目标 Schema 名字
   * @param targetTableName 目标 Table 名字
   * @param backupFileName 备份文件名
   * @return 警告信息
   * @throws SQLException
   */
  public List<String> forTable(
      String sourceSchemaName,
      String sourceTableName,
      String targetCatalogName,
      String targetSchemaName,
      String targetTableName,
      String backupFileName)
      throws SQLException {
    val targetSchemaOwnerName = getCurrentUsername();
    return forTable(
        sourceSchemaName,
        sourceTableName,
        targetCatalogName,
        DEFAULT_CATALOG_CHARSET,
        DEFAULT_CATALOG_ZONE_OFFSET,
        targetSchemaName,
        targetSchemaOwnerName,
        targetTableName,
        backupFileName);
  }

  /**
   * Runs RESTORE SYSTEM from the SYSTEM catalog, then switches back to the catalog the connection
   * had on entry. The connection is not closed here; the caller owns it.
   */
  private List<String> executeSystemRestore(String backupFilePath, Connection connection)
      throws SQLException {
    val currentCatalogName = connection.getCatalog();
    // The system restore must be issued while SYSTEM is the current catalog.
    useCatalog(connection, SYSTEM_CATALOG_NAME);
    List<String> sqlWarningMessages;
    try (val statement = connection.createStatement()) {
      val sql = String.format("RESTORE SYSTEM FROM %s", quoteLiteral(backupFilePath));
      statement.execute(sql);
      // Only warnings attached to this statement are collected. Errors surface as SQLException
      // instead.
      sqlWarningMessages = getSqlWarningMessages(statement.getWarnings());
    } finally {
      useCatalog(connection, currentCatalogName);
    }
    return sqlWarningMessages;
  }

  /**
   * Opens its own connection with the data source's default credentials. That is the same identity
   * the forTable connection later uses, so the new schema's owner matches the restoring user.
   */
  private String getCurrentUsername() throws SQLException {
    try (val connection = dataSource.getConnection();
        val statement = connection.createStatement()) {
      val sql = "SELECT CURRENT_USER";
      val resultSet = statement.executeQuery(sql);
      // SELECT CURRENT_USER yields a single row, so next() is not checked.
      resultSet.next();
      return resultSet.getString(1);
    }
  }

  /**
   * Creates the catalog only when no ALL_DATABASES row has that DB_NAME. On return, the connection
   * is back in the catalog it had on entry.
   */
  private void createCatalogIfNotExisted(
      @NotNull Connection connection,
      String targetCatalogName,
      Charset targetCatalogCharset,
      ZoneOffset targetCatalogZoneOffset)
      throws SQLException {
    boolean isNeedCreate;
    try (val selectStatement =
        connection.prepareStatement("SELECT COUNT(*) FROM ALL_DATABASES WHERE DB_NAME=?")) {
      selectStatement.setString(1, targetCatalogName);
      val resultSet = selectStatement.executeQuery();
      // COUNT(*) always returns exactly one row, so next() is not checked.
      resultSet.next();
      isNeedCreate = resultSet.getInt(1) == 0;
    }
    // Charset and time zone apply only when the catalog is created here. An existing catalog keeps
    // its own settings, and the arguments are ignored.
    if (isNeedCreate) {
      val currentCatalogName = connection.getCatalog();
      // CREATE DATABASE is issued from the SYSTEM catalog. The caller's catalog is switched back
      // afterwards, so the caller sees no change.
      useCatalog(connection, SYSTEM_CATALOG_NAME);
      try (val createStatement = connection.createStatement()) {
        // Strips hyphens from the canonical charset name and upper-cases it, e.g. UTF-8 becomes
        // "UTF8" and ISO-8859-1 becomes "ISO88591".
        val charsetString = targetCatalogCharset.name().replace("-", "").toUpperCase();
        // ZoneOffset.UTC prints as "Z", so plain concatenation would give "GMTZ"; it is spelled
        // out as "GMT+00:00". Other offsets keep their ISO form, e.g. +08:00 becomes "GMT+08:00".
        // ZoneOffset.of("+00:00") equals ZoneOffset.UTC, so it takes this branch too.
        val zoneOffsetString =
            targetCatalogZoneOffset.equals(ZoneOffset.UTC)
                ? "GMT+00:00"
                : "GMT" + targetCatalogZoneOffset;
        val createSql =
            String.format(
                "CREATE DATABASE %s CHARACTER SET '%s' TIME ZONE '%s'",
                quoteIdentifier(targetCatalogName), charsetString, zoneOffsetString);
        createStatement.execute(createSql);
      } finally {
        useCatalog(connection, currentCatalogName);
      }
    }
  }

  /**
   * Ensures the schema exists inside the target catalog. On return, the connection is back in the
   * catalog it had on entry. The target catalog must already exist, because it is switched to
   * before the lookup.
   */
  private void createSchemaIfNotExisted(
      @NotNull Connection connection,
      String targetCatalogName,
      String targetSchemaName,
      String targetSchemaOwnerName)
      throws SQLException {
    val currentCatalogName = connection.getCatalog();
    // CREATE SCHEMA below runs in the current catalog, so the switch must come before it.
    useCatalog(connection, targetCatalogName);
    boolean isNeedCreate;
    // The schema lookup is filtered by DB_NAME as well as SCHEMA_NAME, so a same-named schema in
    // another catalog does not count.
    val selectSql =
        "SELECT COUNT(*) FROM ALL_SCHEMAS S JOIN ALL_DATABASES D ON S.DB_ID=D.DB_ID WHERE D.DB_NAME=? AND S.SCHEMA_NAME=?";
    try (val selectStatement = connection.prepareStatement(selectSql)) {
      selectStatement.setString(1, targetCatalogName);
      selectStatement.setString(2, targetSchemaName);
      val resultSet = selectStatement.executeQuery();
      resultSet.next();
      isNeedCreate = resultSet.getInt(1) == 0;
    }
    if (isNeedCreate) {
      try (val createStatement = connection.createStatement()) {
        // The owner is quoted with the same rules as other identifiers.
        val createSql =
            String.format(
                "CREATE SCHEMA %s AUTHORIZATION %s",
                quoteIdentifier(targetSchemaName),
                quoteIdentifier(targetSchemaOwnerName));
        createStatement.execute(createSql);
      }
    }
    useCatalog(connection, currentCatalogName);
  }

  /**
   * Names made only of a leading ASCII letter followed by letters, digits or underscores are
   * passed bare. Anything else is double-quoted, e.g. 1st-db becomes "1st-db". A null name throws
   * NullPointerException.
   */
  private static String quoteIdentifier(String identifier) {
    if (identifier.matches("[A-Za-z][A-Za-z0-9_]*")) {
      return identifier;
    }
    // Embedded double quotes are doubled, e.g. a"b becomes "a""b".
    return "\"" + identifier.replace("\"", "\"\"") + "\"";
  }

  /**
   * Wraps the value in single quotes and doubles inner apostrophes, e.g. O'Brien becomes
   * 'O''Brien'. A null value throws NullPointerException.
   */
  private static String quoteLiteral(String value) {
    return "'" + value.replace("'", "''") + "'";
  }
}
