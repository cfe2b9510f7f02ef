package elsaro.wolf.speedreading;

class MessageDialogRunnable implements Runnable {
    final MainActivity activity;
    private final String title;
    private final String message;
    private final boolean isError;

    MessageDialogRunnable(MainActivity activity, String title, String message, boolean isError) {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.isError = isError;
    }

    @Override
    public void run() {
        // The dialog is not cancelable, so it closes only through OK, whose listener then finishes
        // or reloads. An error also gets the warning icon.
        DialogBuilder alert = new DialogBuilder(activity);
        alert.setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.ok, new MessageDialogClickListener(this, isError));
        if (isError)
            alert.setIcon(R.drawable.ic_warning);
        alert.showDialog();
    }
}
