/*
 * Forwards a positive-button click to the builder's callback with its dialog, leaving the dialog
 * open.
 */
package elsaro.wolf.speedreading;

import android.view.View;

class PositiveClickListener implements View.OnClickListener
{
  final DialogBuilder builder;
  PositiveClickListener(DialogBuilder builder)
  {  this.builder = builder;
  }
  @Override
  public void onClick(View v)
  { builder.listener.onDialogReady(builder.dialog);
  }
}
