/*
 * Callback with no arguments or result, run when an operation completes.
 */
package location;

interface CompletionAction {
    void run();
}
