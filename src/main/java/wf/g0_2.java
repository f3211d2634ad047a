package wf;

import java.util.List;

/**
 * An SQL operation: the statement and the arguments bound to its placeholders.
 */
public final class g0_2 {
  private final String sql;
  private final List<Object> arguments;

  public g0_2(String sql, List<Object> arguments) {
    this.sql = sql;
    this.arguments = arguments;
  }

  /** Returns the argument list, null when the call gave none. */
  public List<Object> b() {
    return arguments;
  }

  /** Returns the SQL text. */
  public String c() {
    return sql;
  }
}
