package elsaro.wolf.speedreading;

import android.content.DialogInterface;

class SelectionApplyClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    private final boolean isParagraph;

    SelectionApplyClickListener(MainActivity activity, boolean isParagraph) {
        this.activity = activity;
        this.isParagraph = isParagraph;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // With isParagraph set, dialogPara is the paragraph itself. Once pages are processed it maps
        // through pageParaMapping. An unchanged position returns before the handler queue is touched.
        if (isParagraph) {
            if (activity.currentPara == activity.dialogPara) return;
            activity.currentPara = activity.dialogPara;
        } else if (activity.isPageProcessReady) {
            if (activity.currentPara == activity.pageParaMapping.get(activity.dialogPara)) return;
            activity.currentPara = activity.pageParaMapping.get(activity.dialogPara);
        } else {
            activity.currentPage = activity.dialogPara;
            activity.updatePage(activity.currentPage, 0, -1);
        }
        // All pending handler work is cleared so earlier callbacks cannot run after the jump.
        activity.waitHandler.removeCallbacksAndMessages(null);
        activity.waitHandler.post(new PageNavigationTask(activity, activity.currentPara, 0, 0));
    }
}
