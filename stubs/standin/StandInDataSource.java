package standin;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

/**
 * Stand-in for the database server that the library speaks to, which can't be had here. It is not
 * that server: it keeps catalogs, schemas and tables in memory for the life of this DataSource,
 * answers only the statements that BackupExecutor and RestoreExecutor send, and writes its backup
 * files under {@code home}. At start it holds the SYSTEM catalog (UTF8, GMT+08:00).
 *
 * <p>A backup path such as {@code /BACKUP/x.dump} is the file {@code home/BACKUP/x.dump}. The file
 * is UTF-8 text that {@link Properties} reads, one key per object, names joined by {@code /}:
 *
 * <pre>
 * SALES=UTF8 GMT+08:00           # catalog = character set and time zone
 * SALES/ORDERS=alice             # catalog/schema = its owner
 * SALES/ORDERS/ITEMS=1,apple;2,pear   # catalog/schema/table = the table's rows as text
 * </pre>
 *
 * A file written by hand in this form and restored with {@code RestoreExecutor.forSystem} is how a
 * user puts data into the stand-in. An incremental backup appends the entries that changed; a
 * later line wins.
 */
public class StandInDataSource implements DataSource {

  private static final String SYSDBA = "SYSDBA";
  private static final String ID = "(\"(?:[^\"]|\"\")*\"|[^\\s\"'.]+)";
  private static final String LITERAL = "('(?:[^']|'')*')";

  private final Path home;
  private final String sysdbaPassword;
  private final String user;
  private final String password;

  /** Every object by its name path, as in a backup file. */
  private final Map<String, String> objects = new TreeMap<>(Map.of("SYSTEM", "UTF8 GMT+08:00"));

  private final Map<Pattern, Handler> statements = new LinkedHashMap<>();

  public StandInDataSource(Path home, String sysdbaPassword, String user, String password) {
    this.home = home;
    this.sysdbaPassword = sysdbaPassword;
    this.user = user;
    this.password = password;
    on("USE %i", (s, a) -> {
      if (!objects.containsKey(a[0])) throw new SQLException("No catalog " + a[0]);
      s.catalog = a[0];
      return null;
    });
    on("SELECT CURRENT_USER", (s, a) -> s.user);
    on("SELECT COUNT\\(\\*\\) FROM ALL_DATABASES WHERE DB_NAME=%l",
        (s, a) -> objects.containsKey(a[0]) ? 1 : 0);
    on("SELECT COUNT\\(\\*\\) FROM ALL_SCHEMAS S JOIN ALL_DATABASES D ON S\\.DB_ID=D\\.DB_ID"
            + " WHERE D\\.DB_NAME=%l AND S\\.SCHEMA_NAME=%l",
        (s, a) -> objects.containsKey(a[0] + "/" + a[1]) ? 1 : 0);
    on("CREATE DATABASE %i CHARACTER SET %l TIME ZONE %l", (s, a) -> create(a[0], a[1] + " " + a[2]));
    on("CREATE SCHEMA %i AUTHORIZATION %i", (s, a) -> create(s.catalog + "/" + a[0], a[1]));
    on("BACKUP SYSTEM TO %l", (s, a) -> backup(a[0], false));
    on("BACKUP SYSTEM INCREMENT APPEND TO %l", (s, a) -> backup(a[0], true));
    on("BACKUP DATABASE TO %l", (s, a) -> backup(a[0], false, s.catalog));
    on("BACKUP SCHEMA %i TO %l", (s, a) -> backup(a[1], false, s.catalog, a[0]));
    on("BACKUP TABLE %i\\.%i TO %l", (s, a) -> backup(a[2], false, s.catalog, a[0], a[1]));
    on("RESTORE SYSTEM FROM %l", (s, a) -> restore(a[0], new String[0]));
    on("RESTORE DATABASE %i FROM %l", (s, a) -> restore(a[1], new String[] {a[0]}, s.catalog));
    on("RESTORE SCHEMA %i RENAME TO %i FROM %l",
        (s, a) -> restore(a[2], new String[] {null, a[0]}, s.catalog, a[1]));
    on("RESTORE TABLE %i\\.%i RENAME TO %i\\.%i FROM %l", (s, a) -> {
      if (!objects.containsKey(s.catalog + "/" + a[2])) throw new SQLException("No schema " + a[2]);
      return restore(a[4], new String[] {null, a[0], a[1]}, s.catalog, a[2], a[3]);
    });
  }

  @Override
  public Connection getConnection() throws SQLException {
    return getConnection(user, password);
  }

  @Override
  public Connection getConnection(String name, String password) throws SQLException {
    if (!(SYSDBA.equals(name) && sysdbaPassword.equals(password))
        && !(user.equals(name) && this.password.equals(password))) {
      throw new SQLException("Login refused for " + name);
    }
    Session session = new Session(name);
    return proxy(Connection.class, (p, m, a) -> switch (m.getName()) {
      case "getCatalog" -> session.catalog;
      case "createStatement" -> statement(session, null);
      case "prepareStatement" -> statement(session, (String) a[0]);
      case "close" -> null;
      default -> throw new SQLFeatureNotSupportedException(m.getName());
    });
  }

  /** A statement, or with {@code sql} a prepared one whose {@code ?} take the set strings. */
  private PreparedStatement statement(Session session, String sql) {
    Map<Integer, String> parameters = new TreeMap<>();
    SQLWarning[] warnings = {null};
    return proxy(PreparedStatement.class, (p, m, a) -> switch (m.getName()) {
      case "setString" -> {
        parameters.put((Integer) a[0], "'" + ((String) a[1]).replace("'", "''") + "'");
        yield null;
      }
      case "execute" -> {
        warnings[0] = (SQLWarning) run(session, (String) a[0]);
        yield false;
      }
      case "executeQuery" -> {
        int[] rows = {1};
        Object value = run(session, a == null ? bind(sql, parameters) : (String) a[0]);
        yield proxy(ResultSet.class, (rp, rm, ra) -> switch (rm.getName()) {
          case "next" -> rows[0]-- > 0;
          case "getInt" -> (Integer) value;
          case "getString" -> String.valueOf(value);
          default -> throw new SQLFeatureNotSupportedException(rm.getName());
        });
      }
      case "getWarnings" -> warnings[0];
      case "close" -> null;
      default -> throw new SQLFeatureNotSupportedException(m.getName());
    });
  }

  /** The prepared SQL with each {@code ?} replaced by its set string. */
  private static String bind(String sql, Map<Integer, String> parameters) {
    String[] parts = sql.split("\\?", -1);
    StringBuilder bound = new StringBuilder(parts[0]);
    for (int i = 1; i < parts.length; i++) bound.append(parameters.get(i)).append(parts[i]);
    return bound.toString();
  }

  private Object run(Session session, String sql) throws SQLException {
    for (Map.Entry<Pattern, Handler> statement : statements.entrySet()) {
      Matcher matcher = statement.getKey().matcher(sql.trim());
      if (matcher.matches()) {
        String[] arguments = new String[matcher.groupCount()];
        for (int i = 0; i < arguments.length; i++) arguments[i] = unquote(matcher.group(i + 1));
        return statement.getValue().run(session, arguments);
      }
    }
    throw new SQLException("Unknown statement: " + sql);
  }

  private Object create(String name, String value) throws SQLException {
    if (objects.putIfAbsent(name, value) != null) throw new SQLException(name + " exists");
    return null;
  }

  /** Writes the objects under {@code names} (all when none); appending writes only changes. */
  private Object backup(String path, boolean append, String... names) throws SQLException {
    if (names.length > 1 && !objects.containsKey(String.join("/", names))) {
      throw new SQLException("No " + String.join(".", names));
    }
    Path file = file(path);
    Properties held = append && Files.exists(file) ? read(path) : new Properties();
    Properties changed = new Properties();
    objects.forEach((key, value) -> {
      if (under(key, names) && !value.equals(held.getProperty(key))) changed.setProperty(key, value);
    });
    try {
      StringWriter writer = new StringWriter();
      changed.store(writer, null);
      String text = writer.toString();
      Files.createDirectories(file.getParent());
      // store() begins with a date comment line, left out
      Files.writeString(file, text.substring(text.indexOf('\n') + 1),
          StandardOpenOption.CREATE, StandardOpenOption.WRITE,
          append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
    } catch (IOException e) {
      throw new SQLException(e);
    }
    return null;
  }

  /**
   * Writes the file's objects under {@code from} ({@code null} for any name) with their first
   * names replaced by {@code to}. A catalog that exists keeps its own settings; each other object
   * that exists is overwritten with a warning.
   */
  private SQLWarning restore(String path, String[] from, String... to) throws SQLException {
    Properties file = read(path);
    Map<String, String> picked = new TreeMap<>();
    for (String key : file.stringPropertyNames()) {
      if (under(key, from)) {
        String[] names = key.split("/", -1);
        System.arraycopy(to, 0, names, 0, to.length);
        picked.put(String.join("/", names), file.getProperty(key));
      }
    }
    if (picked.isEmpty()) throw new SQLException(path + " holds no " + String.join(".", from));
    SQLWarning first = null;
    for (Map.Entry<String, String> object : picked.entrySet()) {
      String key = object.getKey();
      if (objects.containsKey(key)) {
        if (!key.contains("/")) continue; // a catalog keeps its own settings
        SQLWarning warning = new SQLWarning("Overwrote " + key);
        if (first == null) first = warning;
        else first.setNextWarning(warning);
      }
      objects.put(key, object.getValue());
    }
    return first;
  }

  private Properties read(String path) throws SQLException {
    Properties properties = new Properties();
    try (Reader reader = Files.newBufferedReader(file(path))) {
      properties.load(reader);
    } catch (IOException e) {
      throw new SQLException("Can't read backup file " + path, e);
    }
    return properties;
  }

  private Path file(String path) {
    return home.resolve(path.replaceFirst("^/+", ""));
  }

  private static boolean under(String key, String[] names) {
    String[] parts = key.split("/", -1);
    if (parts.length < names.length) return false;
    for (int i = 0; i < names.length; i++) {
      if (names[i] != null && !names[i].equals(parts[i])) return false;
    }
    return true;
  }

  private static String unquote(String token) {
    char quote = token.charAt(0);
    if (quote != '"' && quote != '\'') return token;
    return token.substring(1, token.length() - 1).replace("" + quote + quote, "" + quote);
  }

  private void on(String shape, Handler handler) {
    String regex = shape.replace(" ", "\\s+").replace("%i", ID).replace("%l", LITERAL);
    statements.put(Pattern.compile(regex, Pattern.CASE_INSENSITIVE), handler);
  }

  /** A proxy that passes the interface's default methods, such as enquoteIdentifier, to the JDK. */
  private static <T> T proxy(Class<T> type, InvocationHandler handler) {
    return type.cast(Proxy.newProxyInstance(StandInDataSource.class.getClassLoader(),
        new Class<?>[] {type},
        (p, m, a) -> m.isDefault() ? InvocationHandler.invokeDefault(p, m, a) : handler.invoke(p, m, a)));
  }

  private static final class Session {
    final String user;
    String catalog = "SYSTEM";

    Session(String user) {
      this.user = user;
    }
  }

  private interface Handler {
    Object run(Session session, String[] arguments) throws SQLException;
  }

  @Override
  public PrintWriter getLogWriter() throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  @Override
  public void setLogWriter(PrintWriter out) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  @Override
  public void setLoginTimeout(int seconds) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  @Override
  public int getLoginTimeout() throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }

  @Override
  public <T> T unwrap(Class<T> type) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  @Override
  public boolean isWrapperFor(Class<?> type) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }
}
