/*
 * Holds the SQL text and its argument list exactly as passed, without copying or checking either;
 * MethodCallBase builds one only when sql is present.
 */
package app.channel;

import java.util.List;

/**
 * An SQL operation: the statement and the arguments bound to its placeholders.
 */
public final class SqlOperation {
  private final String sql;
  private final List<Object> arguments;

  public SqlOperation(String sql, List<Object> arguments) {
    this.sql = sql;
    this.arguments = arguments;
  }

  /** Returns the argument list, null when the call gave none. */
  public List<Object> getArguments() {
    return arguments;
  }

  /** Returns the SQL text. */
  public String getSql() {
    return sql;
  }
}
