/*
 * Forwards each mode and progress pair to the task's postProgress, which publishes it through
 * AsyncTask.
 */
package elsaro.wolf.speedreading;

public class ProgressReporter {
    private BookLoadTask task;
    final BookLoadTask owner;

    public ProgressReporter(BookLoadTask bookLoadTask, BookLoadTask task) {
        this.owner = bookLoadTask;
        this.task = task;
    }

    public void reportProgress(int mode, int progress) {
        task.postProgress(mode, progress);
    }
}
