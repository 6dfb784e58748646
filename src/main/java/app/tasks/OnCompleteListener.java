/*
 * Callback the dispatcher invokes with the finished task.
 */
package app.tasks;

interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
