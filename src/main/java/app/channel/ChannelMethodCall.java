package app.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Method call wrapping a {@link MethodCall} and its {@link MethodChannel.Result}.
 */
public class ChannelMethodCall extends AbstractMethodResult {
  public final MethodCall call;
  public final ResultWrapper result;

  /**
   * Results pass straight to the channel result, so each call must be answered exactly once.
   */
  public ChannelMethodCall(MethodCall call, MethodChannel.Result result) {
    this.call = call;
    this.result = new ResultWrapper(result);
  }

  /** Gets the argument for the given key. */
  @Override
  public <T> T argument(String key) {
    return call.argument(key);
  }

  /** Returns true if argument map contains the given key. */
  @Override
  public boolean hasArgument(String key) {
    return call.hasArgument(key);
  }

  @Override
  public String getMethod() {
    return call.method;
  }

  /** Gets the ResultSink for this call. */
  @Override
  public ResultSink getResult() {
    return result;
  }

  /**
   * Unlike MapMethodCall's capture, nothing is stored here.
   */
  public class ResultWrapper implements ResultSink {
    public final MethodChannel.Result result;

    public ResultWrapper(MethodChannel.Result result) {
      this.result = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
      result.error(errorCode, errorMessage, errorDetails);
    }

    @Override
    public void success(Object result) {
      // The parameter shadows the field, so this. is required.
      this.result.success(result);
    }
  }
}
