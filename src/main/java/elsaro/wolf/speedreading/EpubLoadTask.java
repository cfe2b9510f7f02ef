/*
 * Loads an EPUB book in the background one spine entry at a time, so the reader can show the first
 * page as soon as it is converted. openBook parses the whole file, then loadPages turns each spine
 * entry's HTML into lines and stores them in the activity's shared pageCache. It starts at the
 * saved page and follows activity.nextPage whenever that changes. Each loaded page goes through
 * onProgressUpdate, which shows the first one and updates the progress text and page list. Once
 * loading ends, assemblePages joins the pages into one paragraph list with the line where each
 * page starts. The task makes itself activity.loadTask and checks that it still is before changing
 * the reader state.
 */
package elsaro.wolf.speedreading;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Html;
import android.view.Gravity;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Spine;
import nl.siegmann.epublib.epub.EpubReader;

class EpubLoadTask extends AsyncTask<Void, Object, Void> {

    final MainActivity activity;
    
    /**
     * Number of pages converted so far; the load loop stops when it reaches pageCount, and it is
     * sent as the second progress value, where 1 means the first page is ready.
     */
    int loadedCount;

    EpubReader epubReader;
    File file;
    BufferedReader reader;
    AlertDialog progressDialog;
    Book book;
    Spine spine;
    Resource resource;
    InputStream entryStream;
    /**
     * Lines of the page just converted; assemblePages later replaces it with a new list holding
     * the whole book's lines.
     */
    ArrayList<String> pageTexts;
    /**
     * Line count of each spine page, by page index; assemblePages turns it into each page's first
     * line index.
     */
    ArrayList<Integer> pageLineCounts;
    /**
     * Spine index the load loop converts next.
     */
    private int pageIndex;

    public EpubLoadTask(MainActivity activity, File file) {
        super();
        epubReader = new EpubReader();
        pageTexts = null;
        pageLineCounts = null;
        loadedCount = 0;
        this.activity = activity;
        this.file = file;
    }

    @Override
    protected void onPreExecute() {
        activity.statusText.setText(activity.getString(R.string.preparing, activity.getString(R.string.epub)));
        activity.statusText.setClickable(false);
        progressDialog = activity.getProgressDialog(activity.getString(R.string.preparing, activity.getString(R.string.epub)));
        // The previous load's title is cleared only when its cancel took effect; doInBackground
        // cancels it again once this book has opened.
        if ((activity.loadTask != null) && activity.loadTask.cancel(true))
            activity.essayTitle = "";
    }

    @Override
    protected Void doInBackground(Void[] objects) {
        try {
            openBook();
        } catch (FileNotFoundException e) {
            activity.showAndLogDialog(activity.getString(R.string.file_not_found), "", false);
            progressDialog.dismiss();
            // Cancelling itself makes the check below skip loading, and onCancelled runs instead
            // of onPostExecute.
            cancel(true);
        } catch (Exception e) {
            activity.reportException(e, true);
            activity.showAndLogDialog(activity.getString(R.string.error_loading, activity.getString(R.string.epub)),
                activity.getString(R.string.unable_to_load_this, activity.getString(R.string.epub)), false);
            progressDialog.dismiss();
            cancel(true);
        } catch (OutOfMemoryError e) {
            activity.showAndLogDialog(activity.getString(R.string.out_of_memory),
                activity.getString(R.string.unable_to_load_this, activity.getString(R.string.epub)), false);
            progressDialog.dismiss();
            cancel(true);
        } catch (Error e) {
            activity.showAndLogDialog(activity.getString(R.string.error_loading, activity.getString(R.string.epub)),
                activity.getString(R.string.unable_to_load_this, activity.getString(R.string.epub)), false);
            progressDialog.dismiss();
            cancel(true);
        }
        // Only once the book has opened does this task replace the current load and reset the
        // reader, so a file that fails to open leaves the reader as it was.
        if (!isCancelled()) {
            if (activity.loadTask != null)
                activity.loadTask.cancel(true);
            activity.resetReader();
            activity.loadTask = this;
            activity.allPagesLoaded = false;
            activity.pageOffsetApplied = false;
            // Saved page for this file, keyed by its absolute path plus "Page"; 0 for a file never
            // opened.
            activity.currentPage = activity.preferences.getInt(file.getAbsolutePath() + "Page", 0);
            // The UI thread reads the pages while this thread adds them.
            activity.pageCache = new ConcurrentHashMap<>();
            try {
                loadPages();
            } catch (Exception e) {
                activity.reportException(e, true);
                activity.showAndLogDialog(activity.getString(R.string.error_loading, activity.getString(R.string.epub)),
                    activity.getString(R.string.loading_suspended), false);
            } catch (OutOfMemoryError e) {
                activity.showAndLogDialog(activity.getString(R.string.out_of_memory),
                    activity.getString(R.string.loading_suspended), false);
            } catch (Error e) {
                activity.showAndLogDialog(activity.getString(R.string.error_loading, activity.getString(R.string.epub)),
                    activity.getString(R.string.loading_suspended), false);
            }
            // Errors in loadPages end up here too, so pages loaded before a failure are still
            // assembled. A newer load may have taken over meanwhile, and only the current task
            // assembles.
            if (activity.loadTask == this)
                assemblePages();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // values[0] is the page index and values[1] the count of loaded pages; the first page
        // loaded, whichever spine entry it is, is shown at once with this file's saved position.
        if (((Integer) values[1]) == 1) {
            activity.paragraphs = (ArrayList<String>) activity.pageCache.get(values[0]);
            if ((activity.paragraphs != null) && (activity.paragraphs.size() != 0)) {
                activity.sourceType = MainActivity.TYPE_EPUB;
                activity.sourcePath = file.getAbsolutePath();
                // Saved paragraph and word positions, keyed by the file path plus "Para" and
                // "Pos".
                activity.paragraphIndex = activity.preferences.getInt(activity.sourcePath + "Para", 0);
                activity.wordIndex = activity.preferences.getInt(activity.sourcePath + "Pos", 0);
                activity.essayEmpty = activity.preferences.getBoolean(activity.sourcePath + "isEmpty", false);
                Toast showFilename = Toast.makeText(activity.getBaseContext(),
                    activity.getString(R.string.load_from, file.getAbsolutePath()), Toast.LENGTH_SHORT);
                showFilename.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 0);
                showFilename.show();
                activity.refreshEssay();
                activity.updateNavigation();
                activity.statusText.setClickable(false);
                activity.attachToEssayTextView(true);
            }
            try {
                // The dialog may already be gone; any exception from dismiss is ignored.
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
        // Share of pages loaded: with 3 of 12 pages done, 3 * 100.0 / 12 is shown as 25.00%.
        DecimalFormat formatter = new DecimalFormat("0.00");
        activity.statusText.setText(activity.getString(R.string.loading_file, activity.getString(R.string.epub))
            + formatter.format((((Integer) values[1]) * 100.0) / activity.pageCount) + "%");
        if (activity.pageListAdapter != null) {
            int pageIndex = ((Integer) values[0]);
            // The page list entry takes the page's first line as title and up to four following
            // lines, joined by spaces, as subtitle.
            String title = activity.pageCache.get(pageIndex).get(0);
            String subtitle = "";
            for (int i = 1; i < Math.min(5, activity.pageCache.get(pageIndex).size()); i++)
                subtitle += activity.pageCache.get(pageIndex).get(i) + " ";
            // Pages beyond the adapter's item count are not updated, but the list is still
            // refreshed.
            if (pageIndex < activity.pageListAdapter.getCount()) {
                activity.pageListAdapter.getItem(pageIndex).subtitle = subtitle;
                activity.pageListAdapter.getItem(pageIndex).title = title;
            }
            activity.pageListAdapter.notifyDataSetChanged();
        }
    }

    private void openBook() throws IOException {
        // The whole book is read into memory here, so the file can be closed at once.
        FileInputStream in = new FileInputStream(file.getAbsolutePath());
        try {
            book = epubReader.readEpub(in);
        } finally {
            in.close();
        }
        spine = book.getSpine();
    }

    /**
     * Joins the cached pages in spine order into one line list. A page never loaded adds one
     * placeholder line, which matches the count of 1 that loadPages gives every page by default.
     */
    private void assemblePages() {
        pageTexts = new ArrayList<>();
        for (int i = 0; i < activity.pageCount; i++) {
            if (activity.pageCache.get(i) != null)
                pageTexts.addAll(activity.pageCache.get(i));
            else pageTexts.add("(Page Not Loaded)");
            // turn the per-page line counts into running totals
            if ((i > 0) && (i < pageLineCounts.size()))
                pageLineCounts.set(i, pageLineCounts.get(i) + pageLineCounts.get(i - 1));
        }
        // shift the totals so each entry holds the first line of its page
        if (pageLineCounts.size() > 0)
            pageLineCounts.remove(pageLineCounts.size() - 1);
        // Example: counts [3, 5, 2] become totals [3, 8, 10], then [3, 8] after the removal and
        // [0, 3, 8] here, the first line of each page.
        pageLineCounts.add(0, 0);
        // Set before the empty check, so it holds even when no text was loaded.
        activity.allPagesLoaded = true;
        if ((pageTexts == null) || (pageTexts.size() == 0))
            return;
        activity.paragraphs = pageTexts;
        activity.pageOffsets = pageLineCounts;
        // Stored under "Essay" with commit(), which writes synchronously on this background
        // thread.
        activity.preferences.edit().putString("Essay", activity.getEssayText()).commit();
        activity.saveSourcePath(file.getAbsolutePath());
        if (!activity.pageOffsetApplied) {
            activity.paragraphIndex += activity.pageOffsets.get(activity.currentPage);
            activity.pageOffsetApplied = true;
        }
        activity.refreshEssay();
    }

    /**
     * Converts spine entries into pageCache starting at the saved page and wrapping from the last
     * page to 0, until every page is loaded or the task is cancelled. Example: with 5 pages and
     * saved page 3, pages load in the order 3, 4, 0, 1, 2.
     */
    private void loadPages() throws IOException {
        List pages = spine.getSpineReferences();
        activity.essayTitle = book.getTitle();
        pageIndex = activity.currentPage;
        // nextPage starts equal to pageIndex; after each load the loop jumps to it if it differs.
        activity.nextPage = pageIndex;
        pageLineCounts = new ArrayList<>();
        // A book without spine entries fails here, and doInBackground reports the error.
        if (pages.size() <= 0)
            throw new IOException();
        activity.pageCount = pages.size();
        for (int i = 0; i < activity.pageCount; i++)
            pageLineCounts.add(1);
        while ((loadedCount < activity.pageCount) && !isCancelled()) {
            if (activity.pageCache.get(pageIndex) == null) {
                // Only page 0 keeps the text of its title element; later pages drop it.
                if (pageIndex == 0)
                    pageTexts = new ArrayList<>(Arrays.asList(htmlToText(readPageText(spine, pageIndex), false).split("\\n")));
                else pageTexts = new ArrayList<>(Arrays.asList(htmlToText(readPageText(spine, pageIndex), true).split("\\n")));
                if (pageTexts.size() == 0)
                    pageTexts.add("(no text)");
                // This count is what assemblePages uses for the page's offset.
                pageLineCounts.set(pageIndex, pageTexts.size());
                activity.pageCache.put(pageIndex, pageTexts);
                publishProgress(pageIndex, ++loadedCount);
                // jump to another page if the reader asked for one meanwhile
                if (pageIndex != activity.nextPage)
                    pageIndex = activity.nextPage;
                else {
                    pageIndex++;
                    if (pageIndex >= activity.pageCount)
                        pageIndex = 0;
                    activity.nextPage = pageIndex;
                }
            } else {
                // A page already in the cache is skipped, and nextPage moves along with it, so
                // only a real change counts as a jump.
                ++pageIndex;
                if (pageIndex >= activity.pageCount)
                    pageIndex = 0;
                activity.nextPage = pageIndex;
            }
        }
    }

    /**
     * Reads one spine resource line by line, ending each line with a newline; if the task is
     * cancelled it stops and returns an empty string.
     */
    private String readPageText(Spine spine, int pageIndex) throws IOException {
        StringBuilder builder = new StringBuilder();
        String readLine;
        resource = spine.getResource(pageIndex);
        entryStream = resource.getInputStream();
        reader = new BufferedReader(new InputStreamReader(entryStream));
        while (((readLine = reader.readLine()) != null) && !isCancelled())
            builder.append(readLine + "\n");
        if (isCancelled()) {
            entryStream.close();
            return "";
        }
        entryStream.close();
        reader.close();
        return builder.toString();
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
        }
        // Only the current task updates the screen; a task that was replaced just closes its
        // dialog.
        if (activity.loadTask == this) {
            activity.essayTextView.setTypeface(null, Typeface.NORMAL);
            if ((activity.paragraphs != null) && (activity.paragraphs.size() != 0)) {
                activity.hideHighlight(0);
                activity.statusText.setClickable(true);
                activity.showEssay();
            } else activity.showAndLogDialog(activity.getString(R.string.error), activity.getString(R.string.nothing_is_loaded), false);
        }
    }

    @Override
    protected void onCancelled() {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
        }
        if (activity.loadTask == this) {
            // Marked as finished even though some pages may never have loaded.
            activity.allPagesLoaded = true;
            activity.essayTextView.setTypeface(null, Typeface.NORMAL);
            if ((activity.paragraphs != null) && (activity.paragraphs.size() != 0)) {
                activity.hideHighlight(0);
                activity.statusText.setClickable(true);
                activity.showEssay();
            }
        }
    }

    /**
     * Removes comments, style, script and noscript elements, and also title elements when
     * subsequentChapter is true. It puts a space before each link so the link text doesn't run
     * into the previous word and drops images. Html.fromHtml then strips the remaining markup, and
     * cleanText finishes the result.
     */
    private String htmlToText(String rawText, boolean subsequentChapter) {
        String result;
        if (rawText == "") {
            result = "";
        } else {
            if (subsequentChapter) {
                result = Html.fromHtml(
                    rawText.replaceAll("(?s)<\\!\\-\\-.*?\\-\\->", "")
                        .replaceAll("(?s)<\\s*(style|script|noscript|title).+?\\/\\1\\s*>", "")
                        .replaceAll("<\\s*a", " <a")
                        .replaceAll("(?s)<\\s*img.+?>", ""))
                    .toString();
            } else {
                result = Html.fromHtml(
                    rawText.replaceAll("(?s)<\\!\\-\\-.*?\\-\\->", "")
                        .replaceAll("(?s)<\\s*(style|script|noscript).+?\\/\\1\\s*>", "")
                        .replaceAll("<\\s*a", " <a")
                        .replaceAll("(?s)<\\s*img.+?>", ""))
                    .toString();
            }
            result = activity.cleanText(result, false);
        }
        return result;
    }

}
