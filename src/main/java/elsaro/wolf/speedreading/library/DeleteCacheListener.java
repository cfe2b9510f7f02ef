/*
 * Deletes one book's cache file when the details dialog's Delete Cache button is pressed. The file
 * name is the book path with each '/' turned into '_', the same name Library.hasCache checks.
 */
package elsaro.wolf.speedreading.library;

import android.content.DialogInterface;

class DeleteCacheListener
  implements DialogInterface.OnClickListener
{
  DeleteCacheListener(Library library, Book book)
  {
    this.library = library;
    this.bookmark = book;
  }

  public void onClick(DialogInterface dialog, int which)
  {
    this.library.deleteFile(this.bookmark.getPath().replaceAll("/", "_"));
  }

  private final Library library;
  private final Book bookmark;
}
