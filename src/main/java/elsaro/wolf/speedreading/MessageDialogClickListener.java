package elsaro.wolf.speedreading;

import android.content.DialogInterface;

class MessageDialogClickListener implements DialogInterface.OnClickListener {
    final MessageDialogRunnable task;
    private final boolean isError;

    MessageDialogClickListener(MessageDialogRunnable task, boolean isError) {
        this.task = task;
        this.isError = isError;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // After an error the activity finishes. Otherwise existing content is reloaded.
        if (isError) {
            task.activity.finish();
            return;
        } else if (task.activity.content != null)
            task.activity.reloadContent();
        // Without an error, missing content ends in finish.
        if (task.activity.content != null)
            task.activity.showContent();
        else
            task.activity.finish();
    }
}
