/*
 * Checks that a TaskCompletionSource settles only once: after a result, both throwing setters
 * raise IllegalStateException and the trying setter returns false, while a null exception is
 * refused with NullPointerException and leaves the task open for a later, real completion.
 */
package app.tasks;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class TaskCompletionSourceTest {

    @Test
    public void completesOnlyOnce() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        source.setResult("done");
        try {
            source.setException(new Exception("late"));
            fail("second completion must throw");
        } catch (IllegalStateException expected) { }
        try {
            source.setResult("again");
            fail("second completion must throw");
        } catch (IllegalStateException expected) { }
        // The trying variant reports the rejected second completion as false instead of throwing.
        assertFalse(source.trySetException(new Exception("late")));
    }

    @Test
    public void nullExceptionFailsWithoutCompleting() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        try {
            source.setException(null);
            fail("null exception must be refused");
        } catch (NullPointerException expected) { }
        // The task is still open, so a real completion goes through.
        assertTrue(source.trySetException(new Exception("real")));
        // The first real completion has now settled the task, so a further one is refused.
        assertFalse(source.trySetException(new Exception("second")));
    }
}
