/*
 * Subclasses must handle onResult. onCompleted, called afterwards, does nothing by default.
 */
package internal;

/**
 * Receives the result of a call to the location service, then its completion.
 */
public abstract class ResultCallbackStub {
    public abstract void onResult(ProviderResult response);

    public void onCompleted() {
    }
}
