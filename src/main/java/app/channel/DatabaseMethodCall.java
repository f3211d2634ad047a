package app.channel;

import androidx.annotation.Nullable;

/**
 * Method call interpreted as a database operation.
 */
public interface DatabaseMethodCall extends ResultSink {

  /** Returns the method currently being called. */
  String getMethod();

  /** Gets the argument for the given key. */
  <T> T argument(String key);

  /** Returns true if argument map contains the given key. */
  boolean hasArgument(String key);

  /** Returns the sql operation. */
  SqlOperation getSqlOperation();

  /**
   * Boxed, so callers must handle null as well as true and false.
   */
  Boolean getInTransaction();

  boolean isContinueOnError();

  boolean isNoResult();

  boolean isHandled();

  /**
   * Integer, so it may be null; check before unboxing.
   */
  @Nullable
  Integer getBatchId();
}
