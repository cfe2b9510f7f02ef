package elsaro.wolf.speedreading;

import android.content.DialogInterface;

class CancelClickListener3 implements DialogInterface.OnClickListener
{
    final BookListLoader owner;

    CancelClickListener3(BookListLoader owner)
    {
        super();
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which)
    {
    }

}
