/*
 * Runs when the delete-all dialog is confirmed and wipes the library: listed books' cache files,
 * every stored row, the in-memory list and the on-screen adapter.
 */
package elsaro.wolf.speedreading.library;

import android.content.DialogInterface;

class DeleteAllListener
  implements DialogInterface.OnClickListener
{
  DeleteAllListener(Library library)
  {
    this.library = library;
  }

  public void onClick(DialogInterface dialog, int which)
  {
    // Cache files are removed first, while the adapter still holds the books their names come
    // from; each name is the path with '/' replaced by '_', as in Library.hasCache.
    for (int i = 0; i < this.library.adapter.getCount(); i++)
      this.library.deleteFile(((Book)this.library.adapter.getItem(i)).getPath().replaceAll("/", "_"));
    // Library.onStop closes the store, so it is reopened here if needed before the delete.
    if (!this.library.store.isOpen())
      this.library.store.open();
    this.library.store.deleteAllBooks();
    this.library.bookmarks.clear();
    this.library.adapter.clear();
    this.library.adapter.notifyDataSetChanged();
  }

  private final Library library;
}
