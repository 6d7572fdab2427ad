package location;

/**
 * Stops an operation: it deactivates it, removes the update request from the client, then runs any
 * chained action.
 */
final class TaskFinisher implements CompletionAction {
    private final LocationClient client;
    private final ConditionalOperation operation;
    private final UpdateCallback request;
    private final CompletionAction nextCallback;

    @Override
    public void run() {
        // Deactivating first makes later accept calls on the operation do nothing.
        this.operation.deactivate(false);
        this.client.removeUpdates(this.request);
        // A null next action ends the chain here.
        if (this.nextCallback != null) {
            this.nextCallback.run();
        }
    }

    TaskFinisher(LocationClient client, ConditionalOperation caller, UpdateCallback request, CompletionAction nextCallback) {
        this.client = client;
        this.operation = caller;
        this.request = request;
        this.nextCallback = nextCallback;
    }
}
