/*
 * Extends AlertDialog.Builder so that dialogs take the activity's colors and button styling, with
 * optional centering and a positive-button callback that leaves the dialog open. Callers chain
 * setListener, enableCentering, setView or disableColoring, then call showDialog. showDialog shows
 * the dialog only while the activity is in the foreground and records it as the activity's current
 * dialog.
 */
package elsaro.wolf.speedreading;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;

class DialogBuilder extends AlertDialog.Builder
{
  final MainActivity activity;
  /**
   * Set by showDialog; dismissDialog does nothing before then.
   */
  AlertDialog dialog;
  private boolean centered = false;
  DialogReadyCallback listener = null;
  private View contentView = null;
  private boolean applyColors = true;
  DialogBuilder(MainActivity mainActivity) 
  { 
    super( new ContextThemeWrapper( mainActivity, R.style.AppBaseTheme ));
    activity = mainActivity; 
  }
  public DialogBuilder setListener(DialogReadyCallback callback)
  { 
    listener = callback; 
    return this;
  }
  public DialogBuilder enableCentering()
  {
    centered = true;
    return this;
  }
  @Override
  public AlertDialog.Builder setView( View view )
  {
    // The background is set at once; the text colors are applied in showDialog unless
    // disableColoring was called.
    view.setBackgroundColor(activity.backgroundColor);
    contentView = view;
    super.setView(view);
    return this;
  }
  public DialogBuilder disableColoring()
  { 
    applyColors = false;  
    return this;
  }
  public void dismissDialog()
  {
    if(dialog != null)
      dialog.dismiss();
  }
  final void showDialog()
  {
    dialog = create();
    if(activity.isForeground)
    {  dialog.show();
       activity.currentDialog = dialog;
    }
    if(centered)
      activity.centerDialog(dialog);
    activity.styleDialogButtons(dialog);
    if(contentView != null && applyColors)
      activity.setAllViewColor(contentView);
    // The listener is set after show, so it replaces the default handler and a click no longer
    // dismisses the dialog. A positive button must have been set; an unshown dialog has none.
    if(listener != null && dialog.isShowing())
    {
      Button b = dialog.getButton(Dialog.BUTTON_POSITIVE);
      b.setOnClickListener(new PositiveClickListener(this));
    }
  }
}
