/*
 * Switches the reader to a given page. In the background it waits until the PDF loader has that
 * page, then sets the activity's paragraphs and paragraphIndex. While pages are still arriving,
 * only that page's paragraphs are shown. Once all pages are loaded, the page-relative index is
 * turned into an index into the flat list through pageOffsets. Afterwards the text is redrawn and
 * scrolled either to the paragraph or to a saved scroll position.
 */
package elsaro.wolf.speedreading;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

class PageLoadTask extends AsyncTask<Void, Integer, Void> {
    final private MainActivity activity;
    private int pageIndex;
    private int paragraphIndex;
    private int scrollPosition;
    private ProgressDialog progressDialog;

    PageLoadTask(MainActivity parent, int pageIndex, int paragraphIndex, int scrollPos) {
        this.activity = parent;
        this.pageIndex = pageIndex;
        this.paragraphIndex = paragraphIndex;
        this.scrollPosition = scrollPos;
    }

    @Override
    protected void onPreExecute() {
        if (activity.pages == null) {
            cancel(true);
            Toast.makeText(activity, "Page not ready", Toast.LENGTH_LONG).show();
        } else if (activity.pages.get(pageIndex) == null) {
            // The dialog appears only if the page is not there yet. Otherwise progressDialog stays
            // null, and the later dismiss throws into its empty catch.
            progressDialog = activity.showProgressDialog(activity.getString(R.string.loading_page));
        }
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... unused) {
        return loadPage(unused);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        showProgress(progress);
    }

    protected void showProgress(Integer... progress) {
    }

    @Override
    protected void onPostExecute(Void unused) {
        onLoadFinished(unused);
    }

    protected void onLoadFinished(Void unused) {
        activity.showText();
        // A scroll position of -1 means jump to paragraphIndex. Any other value first clears
        // pending handler work, then posts the navigation.
        if (scrollPosition == -1) {
            activity.jumpToParagraph();
        } else {
            activity.handler.removeCallbacksAndMessages(null);
            activity.handler.post(new PageNavigationTask(activity, activity.paragraphIndex, activity.wordIndex, scrollPosition));
        }
        try {
            progressDialog.dismiss();
        } catch (Exception e) {

        }
        super.onPostExecute(unused);
    }

    protected Void loadPage(Void... unused) {
        // ask the loader for this page and wait until it is there
        while (activity.pages.get(pageIndex) == null) {
            try {
                // Writing requestedPage on each poll makes PdfLoadTask.loadPages load this page
                // next, even after the loader has overwritten the value.
                activity.requestedPage = pageIndex;
                Thread.sleep(100);
            } catch(InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (!activity.allPagesLoaded) {
            activity.paragraphs = (ArrayList<String>) activity.pages.get(pageIndex);
            // A paragraphIndex of -1 means the last paragraph of the page.
            if (paragraphIndex == -1)
                activity.paragraphIndex = activity.paragraphs.size() - 1;
            else
                activity.paragraphIndex = paragraphIndex;
            activity.prepareText();
        } else {
            if (paragraphIndex == -1) {
                // With pageOffsets [0, 12, 30], page 1 with -1 gives 30 - 1 = 29, and page 1 with
                // paragraph 3 gives 12 + 3 = 15.
                activity.paragraphIndex = (int)activity.pageOffsets.get(pageIndex + 1) - 1;
            } else {
                activity.paragraphIndex = (int) activity.pageOffsets.get(pageIndex) + paragraphIndex;
            }
        }
        return null;
    }
}
