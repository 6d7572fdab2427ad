package location;

import tasks.TaskSource;

/**
 * Completes the task like its parent, and also runs the action on onCompleted.
 */
final class RunnableResultCallback extends VoidResultCallback {
    private final CompletionAction callback;

    public RunnableResultCallback(TaskSource<Void> completionSource, CompletionAction action) {
        super(completionSource);
        this.callback = action;
    }

    @Override
    public final void onCompleted() {
        this.callback.run();
    }
}
