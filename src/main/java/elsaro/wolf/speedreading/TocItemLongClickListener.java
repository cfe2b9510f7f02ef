/*
 * On a long press, jumps to the chosen toc entry: in paragraph mode by looking up its paragraph
 * index, otherwise by updating the page for that toc index, then schedules a PageNavigationTask
 * for currentParagraph.
 */
package elsaro.wolf.speedreading;

import android.view.View;
import android.widget.AdapterView;

class TocItemLongClickListener implements AdapterView.OnItemLongClickListener {
    final TocDialog owner;

    TocItemLongClickListener(TocDialog tocDialog) {
        this.owner = tocDialog;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (this.owner.activity.tocByParagraph) {
            this.owner.activity.currentParagraph = (Integer) this.owner.activity.tocParagraphIndexes.get(position);
        } else {
            this.owner.activity.tocIndex = position;
            this.owner.activity.updatePage(this.owner.activity.tocIndex, 0, -1);
        }
        // Removing every pending callback first keeps earlier scheduled steps from running after
        // the jump.
        this.owner.activity.handler.removeCallbacksAndMessages(null);
        this.owner.activity.handler.post(new PageNavigationTask(this.owner.activity, this.owner.activity.currentParagraph, 0, 0));
        this.owner.activity.tocAdapter = null;
        this.owner.dialog.dismiss();
        return false;
    }
}
