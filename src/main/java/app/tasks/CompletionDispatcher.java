/*
 * Delivers a task's completion to queued listeners, removing each one before calling it, while the
 * dispatching flag lets only one caller drain the queue at a time.
 */
package app.tasks;

import java.util.Queue;

final class CompletionDispatcher<TResult> {
    private boolean dispatching;
    private Queue<OnCompleteListener<TResult>> listeners;
    private final Object lock = new Object();

    public final void dispatch(Task<TResult> task) {
        synchronized (lock) {
            // If another thread is already draining, this call returns and leaves the work to it.
            if ((listeners == null) || (dispatching)) {
                return;
            }
            dispatching = true;
        }
        for (;;) {
            OnCompleteListener<TResult> listener;
            synchronized (lock) {
                listener = listeners.poll();
                if (listener == null) {
                    dispatching = false;
                    return;
                }
            }
            // Listeners are notified outside the lock
            listener.onComplete(task);
        }
    }
}
