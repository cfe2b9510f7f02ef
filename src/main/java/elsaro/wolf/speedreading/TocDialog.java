/*
 * Builds and shows the table-of-contents dialog. The constructors fetch the entries from the
 * activity and store a new TocAdapter in activity.tocAdapter, then showToc places that adapter in
 * a ListView inside an AlertDialog, scrolled to currentIndex. Taps and long presses go to
 * listeners that close the dialog and clear activity.tocAdapter, so showToc needs a freshly
 * constructed TocDialog each time.
 */
package elsaro.wolf.speedreading;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

class TocDialog {
    AlertDialog dialog;
    final MainActivity activity;
    Context context;
    int currentIndex;

    TocDialog(MainActivity mainActivity, Context context) {
        this.activity = mainActivity;
        this.context = context;
        // Starts scrolled to the activity's current table-of-contents position.
        this.currentIndex = mainActivity.tocIndex;
        mainActivity.tocAdapter = createAdapter(mainActivity.getTocEntries());
    }

    /**
     * Same as the other constructor but with an explicit starting index.
     */
    private TocDialog(MainActivity mainActivity, Context context, int currentIndex) {
        this.activity = mainActivity;
        this.context = context;
        this.currentIndex = currentIndex;
        mainActivity.tocAdapter = createAdapter(mainActivity.getTocEntries());
    }

    final void showToc() {
        ListView listView = new ListView(this.context);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setView(listView);
        builder.setTitle(this.activity.getString(R.string.toc));
        builder.setNegativeButton(this.activity.getString(R.string.cancel), null);
        // The dialog is shown before the two activity helpers receive it and before the list gets
        // its adapter.
        this.dialog = builder.create();
        this.dialog.show();
        MainActivity.access$49800(this.activity, this.dialog);
        MainActivity.access$49900(this.activity, this.dialog);
        listView.setAdapter(this.activity.tocAdapter);
        // Selection is set after the adapter so the index refers to its rows.
        listView.setSelection(this.currentIndex);
        listView.setDivider(new ColorDrawable(this.activity.dividerColor));
        listView.setDividerHeight(1);
        listView.setOnItemClickListener(new TocItemClickListener(this));
        listView.setOnItemLongClickListener(new TocItemLongClickListener(this));
    }

    private ArrayAdapter createAdapter(ArrayList tocList) {
        // The same list is passed twice: as the base adapter's data and as the list getView reads.
        return new TocAdapter(this, this.context, R.layout.library_list, tocList, tocList);
    }
}
