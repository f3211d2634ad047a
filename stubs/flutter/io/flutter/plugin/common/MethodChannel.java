// Stand-in for Flutter's MethodChannel (the engine is not served here): only the result callback
// that the channel library answers through.
package io.flutter.plugin.common;

/**
 * Flutter's MethodChannel is built on a messenger, and its Result also has notImplemented; here it
 * cannot be built, and Result has only these two methods.
 */
public final class MethodChannel {
  private MethodChannel() {}

  /** Receives the answer to one method call. */
  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);
  }
}
