/*
 * Routes a long press on a library list row to Library.showItemMenu with the row's position, and
 * consumes the press so no ordinary item click follows.
 */
package elsaro.wolf.speedreading.library;

import android.view.View;
import android.widget.AdapterView;

class BookmarkLongClickListener
  implements AdapterView.OnItemLongClickListener
{
  BookmarkLongClickListener(Library library)
  {
    this.library = library;
  }

  public boolean onItemLongClick(AdapterView parent, View view, int position, long id)
  {
    this.library.showItemMenu(position);
    return true;
  }

  private final Library library;
}
