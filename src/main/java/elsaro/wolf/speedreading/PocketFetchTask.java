/*
 * Fetches the user's saved Pocket articles on a background thread so they can be chosen.
 * doInBackground posts the credentials to the v3 get endpoint, builds an Article from each entry
 * of the response's list, sorts them newest first, and stores them with a new adapter in the
 * PocketLibrary. onPostExecute then shows the choice dialog or an error. A failure whose message
 * is exactly "401" cancels the task instead, and onCancelled starts a new Pocket authorization.
 */
package elsaro.wolf.speedreading;

import android.os.AsyncTask;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

class PocketFetchTask extends AsyncTask<Void, Void, Boolean>
{
  private final String accessToken;
  final PocketLibrary library;
  PocketFetchTask(PocketLibrary library, String accessToken)
  {
    this.library = library;
    this.accessToken = accessToken;
  }
  @Override
  protected void onPreExecute()
  {
     library.progressDialog = library.activity.showProgressDialog( "Connecting to Pocket Server" );
  }                         
  @Override          
  protected Boolean doInBackground(Void ...param)
  {
     JSONObject post =  new JSONObject();
     JSONArray itemIds;
     String response;
     try
     { 
       post.put("consumer_key", "YOUR_POCKET_CONSUMER_KEY");
       post.put("access_token", accessToken);
       post.put("contentType", "article");
       post.put("detailType", "simple");
       response = library.activity.getJSONData("https://getpocket.com/v3/get", post  );
       JSONObject responseObj = new JSONObject(response); 
       JSONObject list = responseObj.getJSONObject("list");
       
       // The keys of the list object are the item ids; each entry supplies resolved_url,
       // resolved_title and time_updated.
       itemIds = list.names();
       library.articles = new Article[itemIds.length()];
       for(int i =0; i < library.articles.length; i++)
       {
         library.articles[i] = new Article(library, list.getJSONObject(itemIds.getString(i)).getString("resolved_url"), 
                 list.getJSONObject(itemIds.getString(i)).getString("resolved_title"), 
                 list.getJSONObject(itemIds.getString(i)).getInt("time_updated"));      
       }
       // TimeComparator puts the newest update first, and the adapter shows the articles in that
       // order.
       Arrays.sort( library.articles, new TimeComparator(this));
       library.adapter = library.createAdapter(library.articles);
     }
     catch (Exception exception)
     {
       if("401".equals(exception.getMessage()))
         cancel(true);
       // Any missing field or parse error ends here, so a single bad entry fails the whole fetch.
       return false;
     }
     return true;
  }//end of doInBackground
  protected void onPostExecute(Boolean success) 
  {
    try
    { library.progressDialog.dismiss(); } catch(Exception e){ }
    if(!success)
     library.activity.showMsgBox( "Pocket App Error", library.activity.getString(R.string.error_pocket), false );
    else
     library.showChoices();
  }  
  @Override
  protected void onCancelled()
  {
    try
    { library.progressDialog.dismiss(); } catch(Exception e){ }
    library.activity.pocketAuth = new PocketAuth(library.activity);
    library.activity.pocketAuth.startRequest();
  }
}
