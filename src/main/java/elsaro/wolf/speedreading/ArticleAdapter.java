/*
 * Builds one row of the Pocket choice dialog for each article. Each call inflates a fresh row and
 * fills it with the title, the address, an HTML icon and the reading progress. The progress comes
 * from preferences, under the key made of the article's address plus "Prog".
 */
package elsaro.wolf.speedreading;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DecimalFormat;

class ArticleAdapter extends ArrayAdapter
{
  /**
   * Rows are read from this array. The objects given to the superclass only set the row count, so
   * both arrays must have the same length.
   */
  private final Article[] articles;
  final PocketLibrary library;
  ArticleAdapter(PocketLibrary library, Context context, int textViewResourceId, Article[] objects, Article[] articles)
  {
    super(context, textViewResourceId, objects);
    this.library = library;
    this.articles = articles;
  }
  public  View  getView(int position, View convertView,  ViewGroup parent)
  { 
    Article article  = articles[position];
    String filename = article.title;
    LayoutInflater inflater = (LayoutInflater)library.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
    // convertView is never reused, so every call inflates a new row.
    View rowView = inflater.inflate(R.layout.library_list, parent, false);
    // The value is a percentage and defaults to 0 when none is saved. For example, 42.5 sets the
    // bar to 42 and shows the text as 42.50%.
    float percentProgress = library.activity.prefs.getFloat(article.url+"Prog", 0f);
    DecimalFormat df = new DecimalFormat("0.00");
    TextView textName = (TextView) rowView.findViewById(R.id.libraryListFilename);
    TextView textDate = (TextView) rowView.findViewById(R.id.libraryListDate);
    TextView textProg = (TextView) rowView.findViewById(R.id.libraryListProgress);
    ImageView imageView = (ImageView) rowView.findViewById(R.id.libraryListIcon);
    ProgressBar pb = (ProgressBar) rowView.findViewById(R.id.book_progress); 
    pb.setProgress((int)percentProgress);
    textProg.setText(library.activity.getString(R.string.progress) + df.format(percentProgress) + "%");
    textName.setText(filename);
    textDate.setText(article.url);
    imageView.setImageResource( R.drawable.ic_html_icon );
    return rowView;
  }  
}
