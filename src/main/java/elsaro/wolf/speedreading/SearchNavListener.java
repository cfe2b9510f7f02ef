/*
 * On click, moves to the next search result and shows it: the matching paragraph with the query
 * highlighted, plus result and paragraph counters.
 */
package elsaro.wolf.speedreading;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class SearchNavListener implements View.OnClickListener {
    final MainActivity activity;
    private final ImageView prevButton;
    private final ImageView nextButton;
    private final ArrayList results;
    private final String query;
    private final TextView resultText;
    private final TextView countText;

    SearchNavListener(MainActivity mainActivity, ImageView prevButton, ImageView nextButton, ArrayList results, String query, TextView resultText, TextView countText) {
        this.activity = mainActivity;
        this.prevButton = prevButton;
        this.nextButton = nextButton;
        this.results = results;
        this.query = query;
        this.resultText = resultText;
        this.countText = countText;
    }

    @Override
    public void onClick(View view) {
        // Advances with no bound check here, so results must hold an entry at the new searchPos or
        // the lookups below throw.
        this.activity.searchPos = this.activity.searchPos + 1;
        this.activity.updateArrows(this.prevButton, this.nextButton, this.activity.searchPos, this.results.size());
        // Each result is an int pair of paragraph index and match offset; the highlight covers the
        // query's length from that offset. Example: {4, 10} with a 3-letter query highlights
        // characters 10 to 13 of paragraph 4.
        CharSequence highlightResultText = this.activity.getSpanStringFromString(this.activity.paragraph.get(((int[]) this.results.get(this.activity.searchPos))[0]), ((int[]) this.results.get(this.activity.searchPos))[1], ((int[]) this.results.get(this.activity.searchPos))[1] + this.query.length());
        this.resultText.setText(highlightResultText);
        // Both counters are shown 1-based: searchPos 0 appears as result 1, and paragraph index 4
        // as paragraph 5 of the paragraph count.
        this.countText.setText(this.activity.getString(R.string.search_result, this.activity.searchPos + 1, this.results.size()) + "\n" + this.activity.getString(R.string.paragraph_of, ((int[]) this.results.get(this.activity.searchPos))[0] + 1, this.activity.paragraph.size()));
    }
}
