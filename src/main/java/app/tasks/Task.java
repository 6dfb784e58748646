/*
 * Abstract base type for tasks; TaskImpl is a subclass.
 */
package app.tasks;

public abstract class Task<TResult> {
}
