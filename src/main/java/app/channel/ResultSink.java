package app.channel;

import androidx.annotation.Nullable;

/** ResultSink from a method call. */
public interface ResultSink {
  /**
   * Send an error back to the caller.
   */
  void error(String errorCode, String errorMessage, Object errorDetails);

  /**
   * Send a success and result back to the caller.
   */
  void success(@Nullable Object result);
}
