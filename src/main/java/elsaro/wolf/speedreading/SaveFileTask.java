/*
 * Saves the activity's text to a file on a background thread. Then, on the UI thread, it shows the
 * saved path, makes that file current and refreshes the file list. A write failure shows an error
 * and cancels the task, so the toast and the list update are skipped.
 */
package elsaro.wolf.speedreading;

import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

class SaveFileTask extends AsyncTask<Void, Integer, Void>
{
  final MainActivity activity;
  private File file;
  SaveFileTask(MainActivity activity, File file)
  {  this.activity = activity;
     this.file = file;
  }
  @Override
  protected void onPreExecute()
  {
  }
  protected void onProgressUpdate(Integer... i)
  {  
  }
  @Override
  protected Void doInBackground(Void... params)
  {
     try 
     { 
        activity.saveFile( file );
     }   
     catch (IOException e)
     {
        activity.showMsgBox(activity.getString(R.string.error_saving_file), activity.getString(R.string.cannot_write_to_file), false);
        this.cancel(true);
     }
     return null;
  }
  @Override 
  protected void onPostExecute(Void v)
  {
    Toast toast = Toast.makeText(activity.getBaseContext(), activity.getString(R.string.saved_file_to, file.getAbsolutePath()), Toast.LENGTH_LONG);
    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0,0 );
    toast.show();
    // Later loads and saves refer to this path as the current file.
    activity.currentFile = file.getAbsolutePath();
    activity.updateList();
  }
}
