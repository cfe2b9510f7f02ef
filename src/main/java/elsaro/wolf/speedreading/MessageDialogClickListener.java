package elsaro.wolf.speedreading;

import android.content.DialogInterface;

class MessageDialogClickListener implements DialogInterface.OnClickListener {
    final MessageDialogRunnable task;
    private final boolean flag;

    MessageDialogClickListener(MessageDialogRunnable task, boolean flag) {
        this.task = task;
        this.flag = flag;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // With flag set the activity finishes. Otherwise existing content is reloaded.
        if (flag) {
            task.activity.finish();
            return;
        } else if (task.activity.content != null)
            task.activity.reloadContent();
        // Without flag, missing content ends in finish.
        if (task.activity.content != null)
            task.activity.showContent();
        else
            task.activity.finish();
    }
}
