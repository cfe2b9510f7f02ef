/*
 * Waits in the background until the activity's page cache holds the requested page, then shows up
 * to its first five paragraphs as a preview ending in "...". While waiting it sets requestedPage
 * to this index every 100 ms. A progress dialog appears only if the page was not already cached.
 */
package elsaro.wolf.speedreading;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.TextView;

import java.util.ArrayList;

class PageWaitTask extends AsyncTask<Void, Integer, Void>
{
  final MainActivity activity;
  private ProgressDialog progressDialog;
  private int pageIndex;
  private TextView preview;
  PageWaitTask(MainActivity mainActivity, int index, TextView txt)
  { 
    activity = mainActivity;
    pageIndex = index;
    preview = txt;
  }
  @Override
  protected void onPreExecute()
  {
    if(activity.pageCache.get( pageIndex ) ==null  )
      progressDialog = activity.showProgressDialog( activity.getString(R.string.loading_page) );
    super.onPreExecute();
  }
  protected void onProgressUpdate(Integer... i)
  {  
  }
  @Override 
  protected void onPostExecute(Void v)
  {
    String string = "", par = "";
    // A page with fewer than five paragraphs shows all of them; for example, 3 paragraphs give 3
    // blocks, each followed by a blank line.
    for(int j=0; j < Math.min(5, ((ArrayList)activity.pageCache.get( pageIndex )).size()); j++ )
    {
      par = (String)((ArrayList)activity.pageCache.get( pageIndex )).get( j );
      string += par +"\n\n";
    }//end of for loop
    preview.setText(string + "...");
    try
    { progressDialog.dismiss(); } catch(Exception e){ }
    super.onPostExecute(v);
  }
  @Override
  protected Void doInBackground(Void... param) 
  {
    while(activity.pageCache.get(pageIndex)  == null)
    {
      try 
      { 
        activity.requestedPage = pageIndex;
        Thread.sleep( 100 ); 
      }
      catch (InterruptedException e) 
      {  e.printStackTrace();
      }
    }
    return null;
  }

}
