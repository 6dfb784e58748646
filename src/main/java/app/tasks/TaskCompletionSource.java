/*
 * Producer-side handle that owns one TaskImpl and forwards each completion call to it.
 */
package app.tasks;

public class TaskCompletionSource<TResult> {
    private final TaskImpl<TResult> impl = new TaskImpl<>();

    public void setException(Exception exception) { impl.setException(exception); }

    public void setResult(TResult result) { impl.setResult(result); }

    public boolean trySetException(Exception exception) {
        return impl.trySetException(exception);
    }
}
