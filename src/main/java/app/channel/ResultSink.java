package app.channel;

import m.q0_2;

/** ResultSink from a method call. */
public interface ResultSink {
  /**
   * Send an error back to the caller.
   */
  void error(String errorCode, String errorMessage, Object errorDetails);

  /**
   * Send a success and result back to the caller.
   */
  void success(@q0_2 Object result);
}
