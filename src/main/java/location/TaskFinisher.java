package location;

final class TaskFinisher implements CompletionAction {
    private final LocationClient client;
    private final ConditionalOperation operation;
    private final UpdateCallback request;
    private final CompletionAction nextCallback;

    @Override
    public void run() {
        LocationClient client = this.client;
        ConditionalOperation operation = this.operation;
        UpdateCallback request = this.request;
        CompletionAction callback = this.nextCallback;
        // Deactivate first, so a CurrentLocationTask holding this operation no longer acts, then
        // stop updates.
        operation.deactivate(false);
        client.removeUpdates(request);
        // nextCallback may be null, which ends the chain here.
        if (callback != null) {
            callback.run();
        }
    }

    TaskFinisher(LocationClient client, ConditionalOperation caller, UpdateCallback request, CompletionAction nextCallback) {
        this.client = client;
        this.operation = caller;
        this.request = request;
        this.nextCallback = nextCallback;
    }
}
