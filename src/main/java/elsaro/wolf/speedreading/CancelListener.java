/*
 * Handles the negative button of the Pocket choice dialog by doing nothing, so the dialog just
 * closes.
 */
package elsaro.wolf.speedreading;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener
{
  final PocketLibrary library;
  CancelListener( PocketLibrary library )
  {this.library = library;
  }
  @Override
  public void onClick( DialogInterface dialog, int which )
  { //nothing to do onCancel
  }
}
