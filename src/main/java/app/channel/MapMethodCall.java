/*
 * Runs a method call from a plain argument map and records its outcome instead of replying at
 * once. The map holds the method name under "method" along with the other arguments. Replies land
 * in a ResultCapture, and the helpers turn that capture into reply maps or replay it onto a
 * channel result.
 */
package app.channel;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Method call backed by an argument map that records its result as maps.
 */
public class MapMethodCall extends AbstractMethodResult {
    public final Map<String, Object> arguments;
    /**
     * Set at construction; when true, both add...IfUnhandled helpers append nothing for this call.
     */
    public final boolean handled;
    public final ResultCapture result = new ResultCapture();

    public MapMethodCall(Map<String, Object> arguments, boolean handled) {
        this.arguments = arguments;
        this.handled = handled;
    }

    /**
     * Builds {"error": {"code", "message", "data"}} from the captured error; if error was never
     * called, all three values are null.
     */
    public Map<String, Object> toErrorMap() {
        Map<String, Object> errorMap = new HashMap<>();
        Map<String, Object> map = new HashMap<>();
        map.put("code", result.errorCode);
        map.put("message", result.errorMessage);
        map.put("data", result.errorDetails);
        errorMap.put("error", map);
        return errorMap;
    }

    public Map<String, Object> toSuccessMap() {
        Map<String, Object> successMap = new HashMap<>();
        successMap.put("result", result.successValue);
        return successMap;
    }

    public void addErrorIfUnhandled(List<Map<String, Object>> results) {
        if (!isHandled()) {
            results.add(toErrorMap());
        }
    }

    public void addSuccessIfUnhandled(List<Map<String, Object>> results) {
        if (!isHandled()) {
            results.add(toSuccessMap());
        }
    }

    /**
     * Gets the argument for the given key.
     */
    @Override
    public <T> T argument(String key) {
        // Unchecked cast: a value of the wrong type fails only where the caller assigns it, and a
        // missing key gives null.
        return (T) arguments.get(key);
    }

    /**
     * Returns true if argument map contains the given key.
     */
    @Override
    public boolean hasArgument(String key) {
        return arguments.containsKey(key);
    }

    @Override
    public boolean isHandled() {
        return handled;
    }

    /**
     * Gets the method for this call.
     */
    @Override
    public String getMethod() {
        // Throws ClassCastException if the "method" entry is not a String.
        return (String) arguments.get("method");
    }

    /**
     * Gets the ResultSink for this call.
     */
    @Override
    public ResultSink getResult() {
        return result;
    }

    /**
     * Replays the captured error; its fields are null if error was never called.
     */
    public void sendError(MethodChannel.Result fallbackResult) {
        fallbackResult.error(result.errorCode, result.errorMessage, result.errorDetails);
    }

    /**
     * Each call overwrites the earlier value, and success and error use separate fields, so both
     * can end up set.
     */
    public class ResultCapture implements ResultSink {
        public Object successValue;
        public String errorCode;
        public String errorMessage;
        public Object errorDetails;

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.errorDetails = errorDetails;
        }

        @Override
        public void success(Object result) {
            this.successValue = result;
        }
    }
}
