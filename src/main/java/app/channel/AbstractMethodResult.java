/*
 * Forwards error and success reports to the ResultSink each subclass returns from getResult, so
 * subclasses only have to supply that sink.
 */
package app.channel;

/**
 * Method call result.
 */
public abstract class AbstractMethodResult extends MethodCallBase {
    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        getResult().error(errorCode, errorMessage, errorDetails);
    }

    @Override
    public void success(Object result) {
        getResult().success(result);
    }

    @Override
    public abstract ResultSink getResult();
}
