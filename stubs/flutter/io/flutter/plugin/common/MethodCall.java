// Stand-in for Flutter's MethodCall (the engine is not served here): a method name and its
// arguments, read as a map.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  /** The argument under the key, or null when the arguments are no map or lack the key. */
  @SuppressWarnings("unchecked")
  public <T> T argument(String key) {
    // Flutter's own MethodCall also reads a JSONObject and throws ClassCastException on other
    // non-null arguments, where this one gives null.
    return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
  }

  public boolean hasArgument(String key) {
    return arguments instanceof Map && ((Map<?, ?>) arguments).containsKey(key);
  }
}
