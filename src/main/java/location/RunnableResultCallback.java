/*
 * Completes its Void task from the status as VoidResultCallback does. It also runs the supplied
 * action when onCompleted is called.
 */
package location;

import com.google.android.gms.tasks.TaskCompletionSource;

final class RunnableResultCallback extends VoidResultCallback {
    private final CompletionAction callback;

    public RunnableResultCallback(TaskCompletionSource<Void> completionSource, CompletionAction action) {
        super(completionSource);
        this.callback = action;
    }

    @Override
    public final void onCompleted() {
        this.callback.run();
    }
}
