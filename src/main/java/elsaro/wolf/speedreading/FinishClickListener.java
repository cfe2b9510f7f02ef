/*
 * Dialog button handler that closes the BookMode activity when built with finishOnClick true, and
 * otherwise leaves the activity open.
 */
package elsaro.wolf.speedreading;

import android.content.DialogInterface;

class FinishClickListener implements DialogInterface.OnClickListener
{
    final BookMode activity;
	private final boolean finishOnClick;
	
    FinishClickListener(BookMode activity, boolean finishOnClick)
    {
        super();
        this.activity = activity;
		this.finishOnClick = finishOnClick;
    }

    public void onClick(DialogInterface dialog, int which)
    {
		if (this.finishOnClick)
			this.activity.finish();
    }

}
