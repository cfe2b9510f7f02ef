package elsaro.wolf.speedreading;

class MessageDialogRunnable implements Runnable {
    final MainActivity activity;
    private final String title;
    private final String message;
    private final boolean flag;

    MessageDialogRunnable(MainActivity activity, String title, String message, boolean flag) {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.flag = flag;
    }

    @Override
    public void run() {
        // The dialog is not cancelable, so it closes only through OK, whose listener then finishes
        // or reloads. flag also adds the warning icon.
        DialogBuilder alert = new DialogBuilder(activity);
        alert.setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.ok, new MessageDialogClickListener(this, flag));
        if (flag)
            alert.setIcon(R.drawable.ic_warning);
        alert.showDialog();
    }
}
