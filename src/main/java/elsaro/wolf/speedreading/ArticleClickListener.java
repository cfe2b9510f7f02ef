/*
 * Handles a tap in the Pocket choice dialog: it logs the event and starts a web load of the chosen
 * article's address.
 */
package elsaro.wolf.speedreading;

import android.content.DialogInterface;

class ArticleClickListener implements DialogInterface.OnClickListener
{
  final PocketLibrary library;
  ArticleClickListener( PocketLibrary library ) 
  { this.library = library;
  }
  @Override
  public void onClick( final DialogInterface dialog, final int position )
  {
    library.activity.logEvents("Load", "From File", "Pocket", null);
    System.out.println( library.articles[position].url );
    // position indexes library.articles, which is the same sorted array the adapter shows.
    new ContentLoader(library.activity, true).execute(library.articles[position].url);
  }    
}
