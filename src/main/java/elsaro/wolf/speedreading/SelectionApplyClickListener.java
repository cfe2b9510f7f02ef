package elsaro.wolf.speedreading;

import android.content.DialogInterface;

class SelectionApplyClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    private final boolean flag;

    SelectionApplyClickListener(MainActivity activity, boolean flag) {
        this.activity = activity;
        this.flag = flag;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // With flag set, currentPage is used as the position itself. In page mode it maps through
        // pageStarts. An unchanged position returns before the handler queue is touched.
        if (flag) {
            if (activity.position == activity.currentPage) return;
            activity.position = activity.currentPage;
        } else if (activity.pageMode) {
            if (activity.position == activity.pageStarts.get(activity.currentPage)) return;
            activity.position = activity.pageStarts.get(activity.currentPage);
        } else {
            activity.selectedIndex = activity.currentPage;
            activity.selectAlways(activity.selectedIndex, 0, -1);
        }
        // All pending handler work is cleared so earlier callbacks cannot run after the jump.
        activity.handler.removeCallbacksAndMessages(null);
        activity.handler.post(new PageNavigationTask(activity, activity.position, 0, 0));
    }
}
