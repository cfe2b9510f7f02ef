/*
 * On a tap, closes the toc dialog, opens the chosen entry through openTocEntry with false, and
 * clears activity.tocAdapter.
 */
package elsaro.wolf.speedreading;

import android.view.View;
import android.widget.AdapterView;

class TocItemClickListener implements AdapterView.OnItemClickListener {
    final TocDialog owner;

    TocItemClickListener(TocDialog tocDialog) {
        this.owner = tocDialog;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        this.owner.dialog.dismiss();
        this.owner.activity.openTocEntry(false, position);
        this.owner.activity.tocAdapter = null;
    }
}
