/*
 * A dialog button handler whose onClick runs no code, so a click only lets the dialog dismiss
 * itself, as AlertDialog buttons do.
 */
package elsaro.wolf.speedreading;

import android.content.DialogInterface;

class BookListCancelListener implements DialogInterface.OnClickListener
{
    final BookListLoader owner;

    BookListCancelListener(BookListLoader owner)
    {
        super();
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which)
    {
    }

}
