/*
 * Moves the search-result view back to the previous match. It decrements the activity's shared
 * searchPos, refreshes the arrow icons, and shows the match's paragraph with the query's span
 * passed on. It also shows the result and paragraph positions as one-based counts.
 */
package elsaro.wolf.speedreading;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

final class SearchResultNavigationClickListener implements View.OnClickListener{
	final MainActivity activity;
	private final ImageView prevImage, nextImage;
	private final ArrayList results;
	private final String query;
	private final TextView resultText, infoText;
	SearchResultNavigationClickListener(final MainActivity activity, final ImageView prevImage, final ImageView nextImage, final ArrayList results, final String query, final TextView resultText, final TextView infoText){
		this.activity = activity;
		this.prevImage = prevImage;
		this.nextImage = nextImage;
		this.results = results;
		this.query = query;
		this.resultText = resultText;
		this.infoText = infoText;
	}
	@Override
	public void onClick(View v){
		// Steps back one result. searchPos must be above 0 before the click, or the get calls
		// below throw.
		activity.searchPos--;
		// updateArrows receives the new position and the total, after the decrement.
		activity.updateArrows(prevImage, nextImage, activity.searchPos, results.size());
		// each result holds {paragraph index, offset of the match}
		final CharSequence searchResult = activity.getSpanStringFromString(activity.paragraph.get(((int[])results.get(activity.searchPos))[0]),
				((int[])results.get(activity.searchPos))[1], ((int[])results.get(activity.searchPos))[1]+query.length());
		resultText.setText(searchResult);
		// Both counters add one; for example, searchPos 0 in paragraph index 4 shows result 1 and
		// paragraph 5.
		infoText.setText(activity.getString(R.string.search_result, activity.searchPos+1, results.size())
		+"\n"+activity.getString(R.string.paragraph_of, ((int[])results.get(activity.searchPos))[0]+1, activity.paragraph.size()));
	}
}
