/*
 * Cancel button of the delete-all dialog; it takes no action and leaves the dialog to close
 * itself.
 */
package elsaro.wolf.speedreading.library;

import android.content.DialogInterface;

class DeleteAllCancelListener
  implements DialogInterface.OnClickListener
{
  DeleteAllCancelListener(Library library)
  {
    this.library = library;
  }

  public void onClick(DialogInterface dialog, int which)
  {
  }

  private final Library library;
}
