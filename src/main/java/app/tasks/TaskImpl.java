/*
 * Marks a task complete, storing a result or recording failure, then notifies listeners through
 * the dispatcher. The complete flag is tested and set under the lock, so only the first completing
 * call proceeds. Dispatch runs after the lock is released, so listener code never runs while
 * holding it.
 */
package app.tasks;

import common.Preconditions;

final class TaskImpl<TResult> extends Task<TResult> {
    private final CompletionDispatcher<TResult> dispatcher = new CompletionDispatcher<>();
    private boolean isComplete;
    private final Object lock = new Object();
    private TResult result;

    private final void checkNotComplete() {
        Preconditions.checkState(!isComplete, "Task is already complete");
    }

    public final void setException(Exception exception) {
        Preconditions.checkNotNull(exception, "Exception must not be null");
        synchronized (lock) {
            checkNotComplete();
            isComplete = true;
        }
        dispatcher.dispatch(this);
    }

    public final void setResult(TResult newResult) {
        synchronized (lock) {
            checkNotComplete();
            isComplete = true;
            result = newResult;
        }
        dispatcher.dispatch(this);
    }

    /**
     * Unlike setException, finding the task already complete is not treated as an error: this
     * returns false and skips dispatch.
     */
    public final boolean trySetException(Exception exception) {
        Preconditions.checkNotNull(exception, "Exception must not be null");
        synchronized (lock) {
            if (isComplete) {
                return false;
            }
            isComplete = true;
        }
        dispatcher.dispatch(this);
        return true;
    }
}
