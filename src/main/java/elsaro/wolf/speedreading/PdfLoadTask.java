/*
 * Loads a PDF page by page in the background and stores each page's extracted lines in the
 * activity's pages map, so reading can begin as soon as the first page arrives. Loading starts at
 * the saved page and moves forward with wrap-around, jumping to whatever page PageLoadTask writes
 * into requestedPage. The document is opened on the UI thread in onPreExecute, where any failure
 * dismisses the dialog and cancels the task. After the page loop ends, if the task is still
 * current, buildPageIndex joins the pages into one paragraph list with a start offset per page and
 * restores the saved position.
 */
package elsaro.wolf.speedreading;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.RandomAccessFileOrArray;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

class PdfLoadTask extends AsyncTask<Void, Integer, Void> {
    final private MainActivity activity;
    private File file;
    PdfReader document;
    PdfTextExtractor textExtractor;
    AlertDialog progressDialog;
    /**
     * Counts extracted pages; loadPages stops once it reaches pageCount.
     */
    int loadedCount = 0;
    /**
     * Zero-based index of the page to extract next.
     */
    int currentPage;
    /**
     * Holds one page's lines during loading, then the joined list of all pages in buildPageIndex.
     */
    ArrayList pageTexts = null;
    /**
     * Number of lines per page while loading; buildPageIndex turns it into the start offset of
     * each page.
     */
    ArrayList pageLengths = null;

    PdfLoadTask(MainActivity parent, File file) {
        this.activity = parent;
        this.file = file;
    }

    @Override
    protected void onPreExecute() {
        // A null file cancels the task before any view changes.
        if (file == null) {
            cancel(true);
            return;
        }
        activity.statusView.setText(activity.getString(R.string.preparing, activity.getString(R.string.pdf)));
        activity.statusView.setClickable(false);
        progressDialog = activity.showProgressDialog(PdfLoadTask.this.activity.getString(R.string.preparing, activity.getString(R.string.pdf)));
        // Any running task is cancelled before the document is opened, so it is stopped even if
        // the open fails.
        if (activity.currentTask != null){
            activity.currentTask.cancel(true);
        }
        activity.bookTitle = "";
        try {
            openDocument();
            // A null document or textExtractor takes the generic error path below.
            if (document == null || textExtractor == null) throw new Exception("Error creating reader");
        } catch (FileNotFoundException e) {
            activity.showMessage(activity.getString(R.string.file_not_found), "", false);
            progressDialog.dismiss();
            cancel(true);
            return;
        } catch(Exception e) {
            activity.reportError(e, true);
            activity.showMessage(activity.getString(R.string.error_loading, activity.getString(R.string.pdf)), activity.getString(R.string.unable_to_load_this, activity.getString(R.string.pdf)), false);
            progressDialog.dismiss();
            cancel(true);
            return;
        } catch(OutOfMemoryError e) {
            activity.showMessage(activity.getString(R.string.out_of_memory), activity.getString(R.string.unable_to_load_this, activity.getString(R.string.pdf)), false);
            progressDialog.dismiss();
            cancel(true);
            return;
        } catch (Error e) {
            activity.showMessage(activity.getString(R.string.error_loading, activity.getString(R.string.pdf)), activity.getString(R.string.unable_to_load_this, activity.getString(R.string.pdf)), false);
            progressDialog.dismiss();
            cancel(true);
            return;
        }
        if (isCancelled()) {
            return;
        }
        if (activity.currentTask != null){
            activity.currentTask.cancel(true);
        }
        // resetReader is reached only after a successful open, just before this task becomes
        // current.
        activity.resetReader();
        activity.currentTask = this;
    }

    @Override
    protected Void doInBackground(Void... unused) {
        return loadInBackground(unused);
    }

    protected Void loadInBackground(Void... unused) {
        if (isCancelled()) {
            return null;
        }
        activity.allPagesLoaded=false;
        activity.positionRestored=false;
        // The saved page is stored under the file path plus "Page", and loading starts there.
        activity.pageIndex = activity.prefs.getInt(file.getAbsolutePath() + "Page", 0);
        // The UI thread reads the pages while this thread adds them.
        activity.pages = new ConcurrentHashMap<Integer, ArrayList<String>>();

        try {
            loadPages();
        } catch (Exception e) {
            activity.reportError(e, true);
            activity.showMessage(activity.getString(R.string.error_loading, activity.getString(R.string.pdf)), activity.getString(R.string.loading_suspended), false);
        } catch(OutOfMemoryError e) {
            activity.showMessage(activity.getString(R.string.out_of_memory), activity.getString(R.string.loading_suspended), false);
        } catch(Error e) {
            activity.showMessage(activity.getString(R.string.error_loading, activity.getString(R.string.pdf)), activity.getString(R.string.loading_suspended), false);
        }

        // The page index is built only while this task is still the current one.
        if (activity.currentTask == this) {
            try {
                buildPageIndex();
            } catch (OutOfMemoryError e) {
                activity.showMessage(activity.getString(R.string.out_of_memory), activity.getString(R.string.loading_suspended), false);
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        showProgress(progress);
    }

    /**
     * progress[0] is the page just loaded and progress[1] the number of pages loaded so far, so
     * progress[1] == 1 marks the first page. Its lines become the visible text, the saved
     * paragraph, word and empty flag are read back, and reading is enabled before the rest
     * arrives. The paragraphIndex read here is relative to that page; buildPageIndex later adds
     * the page's offset.
     */
    protected void showProgress(Integer... progress) {
        int pageId;
        if (progress[1] == 1) {
            activity.paragraphs = (ArrayList<String>) activity.pages.get(progress[0]);
            if (activity.paragraphs != null && activity.paragraphs.size() != 0) {
                activity.textSource = MainActivity.TYPE_PDF;
                activity.filePath = file.getAbsolutePath();
                activity.paragraphIndex = activity.prefs.getInt(activity.filePath + "Para", 0);
                activity.wordIndex = activity.prefs.getInt(activity.filePath + "Pos", 0);
                activity.emptyText = activity.prefs.getBoolean(activity.filePath + "isEmpty", false);
                Toast toast = Toast.makeText(activity.getBaseContext(), activity.getString(R.string.load_from, file.getAbsolutePath()), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
                Log.e("Elsaro Speed Read", "TitlePDF? " + activity.bookTitle + ":" + activity.filePath);
                activity.prepareText();
                activity.refreshViews();
                activity.statusView.setClickable(false);
                activity.enableReading(true);
            }
            try {
                progressDialog.dismiss();
            } catch (Exception e) {}
        }
        DecimalFormat df = new DecimalFormat("0.00");
        // The percentage is pages loaded over page count, so 50 of 200 pages shows 25.00%.
        activity.statusView.setText(activity.getString(R.string.loading_file, activity.getString(R.string.pdf)) + df.format(progress[1] * 100.0 / activity.pageCount) + "%");
        if (activity.chapterAdapter != null) {
            // The entry of the page just loaded. Its subtitle is the first five lines of that page
            // joined by spaces.
            pageId = progress[0];
            String subTitle = "";
            if (activity.pages.get(pageId) != null) {
                for (int i = 0; i < Math.min(5, ((ArrayList<String>) activity.pages.get(pageId)).size()); i++) {
                    subTitle += ((ArrayList<String>) activity.pages.get(pageId)).get(i) + " ";
                }
            }
            // Pages beyond the adapter's entries get no subtitle, but the adapter is still
            // refreshed.
            if (pageId < activity.chapterAdapter.getCount()) {
                ((TocEntry) activity.chapterAdapter.getItem(pageId)).subtitle = subTitle;
            }
            activity.chapterAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPostExecute(Void unused) {
        onLoadFinished(unused);
    }

    /**
     * The dialog is dismissed first, even for a task that is no longer current. Only the current
     * task changes the views, and an empty result shows an error instead of switching to reading
     * mode.
     */
    protected void onLoadFinished(Void unused) {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
        }
        if (activity.currentTask != this) {
            return;
        }
        activity.readerView.setTypeface(null, Typeface.NORMAL);
        if (activity.paragraphs == null || activity.paragraphs.size() == 0) {
            activity.showMessage(activity.getString(R.string.error), activity.getString(R.string.nothing_is_loaded), false);
            return;
        }
        activity.setViewMode(0);
        activity.statusView.setClickable(true);
        activity.showText();
    }

    /**
     * When the current load is cancelled, the pages already loaded stay readable, and
     * allPagesLoaded marks loading as finished.
     */
    protected void onCancelled() {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
        }
        if (activity.currentTask == this) {
            activity.allPagesLoaded = true;
            activity.readerView.setTypeface(null,Typeface.NORMAL);
            if (activity.paragraphs == null || activity.paragraphs.size() == 0) {
                return;
            }
            activity.setViewMode(0);
            activity.statusView.setClickable(true);
            activity.showText();
        }
    }

    /**
     * Joins all pages in order into one list and turns per-page lengths into start offsets.
     * Lengths [3, 5, 2] become running sums [3, 8, 10]; dropping the last and prepending 0 gives
     * [0, 3, 8], the index of each page's first line. An unloaded page keeps its initial length of
     * 1 and adds one placeholder line, so the offsets stay aligned with the list.
     */
    private void buildPageIndex() {
        pageTexts = new ArrayList<>();
        for (int i = 0; i < activity.pageCount; i++) {
            if (activity.pages.get(i) != null) {
                try {
                    pageTexts.addAll((Collection<? extends String>) activity.pages.get(i));
                } catch (OutOfMemoryError e) {
                    pageTexts.add("(Out of Memory)");
                }
            } else {
                try {
                    pageTexts.add("(Page Not Loaded)");
                } catch (OutOfMemoryError e) {
                    pageTexts.add("(Out of Memory)");
                }
            }
            if (i > 0) {
                pageLengths.set(i, (int)pageLengths.get(i) + (int)pageLengths.get(i - 1));
            }
        }
        pageLengths.remove(pageLengths.size() - 1);
        pageLengths.add(0, 0);
        // allPagesLoaded is set before the empty check, so even an empty result ends the
        // page-by-page mode.
        activity.allPagesLoaded = true;
        if (pageTexts == null || pageTexts.size() == 0) {
            return;
        }
        activity.paragraphs = pageTexts;
        activity.pageOffsets = pageLengths;
        SharedPreferences.Editor editor = activity.prefs.edit();
        editor.putString("Essay", activity.getEssay());
        editor.commit();
        if (!isCancelled()) {
            activity.onFileLoaded(file.getAbsolutePath());
        }
        // The paragraph restored from preferences on the first page is page-relative. Adding that
        // page's offset makes it an index into the joined list: page 1 at offset 3 with paragraph
        // 2 gives 5. Any lookup failure falls back to paragraph 0.
        if (!activity.positionRestored) {
            try {
                activity.paragraphIndex = (int) activity.pageOffsets.get(activity.pageIndex) + activity.paragraphIndex;
            } catch (Exception e) {
                activity.paragraphIndex = 0;
            }
            activity.positionRestored = true;
        }
        activity.prepareText();
    }

    /**
     * Extracts one page per pass until all pageCount pages are stored or the task is cancelled. A
     * page that is already present is skipped by advancing with wrap-around.
     */
    private void loadPages() throws IOException {
        activity.pageCount = document.getNumberOfPages();
        currentPage = activity.pageIndex;
        activity.requestedPage = currentPage;
        pageLengths = new ArrayList<>();
        // Every page starts with length 1, matching the single placeholder line buildPageIndex
        // adds for a page that was never loaded.
        for (int i = 0; i < activity.pageCount; i++) {
            pageLengths.add(1);
        }
        while (loadedCount < activity.pageCount) {
            if (isCancelled()) break;
            if (activity.pages.get(currentPage) != null)   {
                currentPage++;
                if (currentPage >= activity.pageCount) {
                  currentPage = 0;
                }
                activity.requestedPage = currentPage;
                continue;
            }

            // The library numbers pages from 1, hence currentPage + 1. Each line of the cleaned
            // text becomes one paragraph.
            pageTexts = new ArrayList<>(Arrays.asList(activity.cleanText(textExtractor.getTextFromPage(currentPage + 1), true).split("\\n")));
            if (pageTexts.size() == 0)
                pageTexts.add("(no text)");
            pageLengths.set(currentPage, pageTexts.size());
            activity.pages.put(currentPage, pageTexts);
            // loadedCount + 1 counts this page, so the first value published is 1.
            publishProgress(currentPage, loadedCount + 1);
            loadedCount++;

            // a page requested by the reader in the meantime is loaded next
            if (currentPage == activity.requestedPage) {
                currentPage++;
                if (currentPage >= activity.pageCount) {
                    currentPage = 0;
                }
                activity.requestedPage = currentPage;
            } else {
                // For example, if PageLoadTask sets requestedPage to 40 while page 10 is
                // extracted, page 40 is extracted next; without such a change the loop continues
                // with 11.
                currentPage = activity.requestedPage;
            }
        }
    }

    private void openDocument() throws IOException {
        document = new PdfReader(new RandomAccessFileOrArray(file.getAbsolutePath()), null);
        textExtractor = new PdfTextExtractor(document);
    }

}
