/*
 * Handles a tap on an entry in a page list dialog. The tapped position becomes the page index, the
 * page seek bar is moved to match, and the page is loaded and shown from its first paragraph
 * before the dialog closes.
 */
package elsaro.wolf.speedreading;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

class BookItemClickListener implements AdapterView.OnItemClickListener {
    final BookMode mode;
    private final AlertDialog dialog;

    BookItemClickListener(BookMode mode, AlertDialog dialog) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        mode.pageIndex = position;
        mode.pageSeekBar.setProgress(position);
        // loadPage runs after pageIndex is set, so it loads the tapped page; the paragraph list is
        // then scrolled to its top.
        mode.loadPage();
        mode.paragraphList.setSelection(0);
        dialog.dismiss();
    }
}
