/*
 * Entry point for browsing Pocket. The constructor reads the stored access token: with none stored
 * it starts Pocket authorization, otherwise PocketFetchTask, which fills articles and adapter and
 * then calls showChoices. showChoices lists the articles in a dialog titled with the stored
 * username, shown only while the activity is in the foreground.
 */
package elsaro.wolf.speedreading;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ListAdapter;

class PocketLibrary 
{
  final MainActivity activity;
  Context context;
  private String username;
  Article[] articles;
  ListAdapter adapter;
  AlertDialog progressDialog;
  public PocketLibrary(MainActivity activity, Context context)
  {
    this.activity = activity;
    this.context = context;
    start();
  }
  private void start()
  {
     String access_token = activity.prefs.getString("POCKET_ACCESS_TOKEN", null);  
     username = activity.prefs.getString("POCKET_USERNAME", null);
     if (access_token == null)
     {  activity.pocketAuth = new PocketAuth(activity);
        activity.pocketAuth.startRequest();
     }
     else
        new PocketFetchTask(this, access_token).execute((Void)null);
  }
  final void showChoices()
  {
    // Nothing is shown until a fetch has filled articles.
    if(articles != null)
    {
       AlertDialog.Builder builder = new AlertDialog.Builder(context);
       builder.setTitle(username + "'s Pocket App");
       builder.setAdapter(adapter, new ArticleClickListener(this));
       builder.setNegativeButton(R.string.cancel, new CancelListener(this));
       if(activity.isForeground)
       {  AlertDialog choiceDialog = builder.show();
          activity.currentDialog = choiceDialog;
       }      
    }
  }
  final ListAdapter createAdapter(Article[] items)
  {
    // The same array is passed twice, so the superclass row count matches the rows getView reads.
    return new ArticleAdapter(this, activity, 
                 R.layout.library_list, items, items);
  }
}
