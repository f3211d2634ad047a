/*
 * Answers the DatabaseMethodCall questions by looking up named call arguments: sql and arguments
 * form one SqlOperation, the two flags are read as booleans, and getInTransaction and getBatchId
 * pass the raw value through, null when absent.
 */
package app.channel;

import java.util.List;

/**
 * Reads the database operation from the call's own arguments.
 */
public abstract class MethodCallBase implements DatabaseMethodCall {

  /** Gets the ResultSink for this call. */
  public abstract ResultSink getResult();

  /**
   * Null when the call has no "sql" argument.
   */
  @Override
  public SqlOperation getSqlOperation() {
    String sql = argument("sql");
    if (sql == null) {
      return null;
    }
    List<Object> arguments = argument("arguments");
    return new SqlOperation(sql, arguments);
  }

  @Override
  public Boolean getInTransaction() {
    return argument("inTransaction");
  }

  @Override
  public boolean isContinueOnError() {
    // Only a Boolean true counts, so an absent, null or non-Boolean flag reads as false.
    return Boolean.TRUE.equals(argument("continueOnError"));
  }

  @Override
  public boolean isNoResult() {
    return Boolean.TRUE.equals(argument("noResult"));
  }

  @Override
  public boolean isHandled() {
    // A call that asked for no result counts as handled, and a handled call adds nothing to batch
    // results.
    return isNoResult();
  }

  @Override
  public Integer getBatchId() {
    return argument("batchId");
  }
}
