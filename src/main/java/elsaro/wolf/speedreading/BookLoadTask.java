/*
 * Reads a Kindle book file in the background, flattens its HTML into plain text with "<<Page N>>"
 * marker lines, and hands that text to a TextSourceTask of type 6 for parsing. In onPreExecute the
 * task cancels any running task and registers itself as the activity's currentTask, so a newer
 * load supersedes it. Progress reaches the UI in two ways: ProgressReporter calls postProgress,
 * and buildPages publishes directly. Every error path calls cancel(true), so AsyncTask runs
 * onCancelled instead of onPostExecute. onCancelled then shows the previous text again or reloads
 * the last text.
 */
package elsaro.wolf.speedreading;

import android.os.AsyncTask;
import android.text.Html;

import elsaro.wolf.speedreading.mobi.MobiFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookLoadTask extends AsyncTask<Void, Integer, String> {
    final private MainActivity activity;
    private File file;
    /**
     * Set in readBookText before buildPages runs; buildPages takes the book title from it, so it
     * must exist by then.
     */
    private MobiFile reader;
    /**
     * Passed to MobiFile so progress from the reader can be published through postProgress.
     */
    private ProgressReporter progressReporter;

    BookLoadTask(MainActivity parent, File file) {
        this.activity = parent;
        this.file = file;
        this.progressReporter = new ProgressReporter(this, this);
    }

    @Override
    protected void onPreExecute() {
        if (activity.currentTask != null) {
            activity.currentTask.cancel(true);
        }
        activity.currentTask = this;
        activity.statusView.setText(activity.getString(R.string.decoding, activity.getString(R.string.kindle)));
        activity.statusView.setClickable(false);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Progress values are hundredths of a percent, so 4567 is shown as "45.67%". Mode 0 uses
        // the loading label, mode 1 the decoding label, and any other mode leaves the status text
        // unchanged.
        DecimalFormat df = new DecimalFormat("0.00");
        if (progress[0] == 0) {
            activity.statusView.setText(activity.getString(R.string.loading_file, activity.getString(R.string.kindle)) + df.format(progress[1] / 100.0) + "%");
        }
        if (progress[0] == 1) {
            activity.statusView.setText(activity.getString(R.string.decoding, activity.getString(R.string.kindle)) + df.format(progress[1] / 100.0) + "%");
        }
    }

    // lets the progress reporter publish progress on behalf of this task
    void postProgress(int mode, int progress) {
        publishProgress(mode, progress);
    }

    @Override
    protected void onPostExecute(String result) {
        startParsing(result);
    }

    /**
     * currentTask is cleared first so later loads see no running task. A cancelled task does not
     * start parsing, because onCancelled handles that case. Type 6 keeps the title set by
     * buildPages and makes TextSourceTask call onFileLoaded with this path.
     */
    protected void startParsing(String result) {
        activity.currentTask = null;
        if (!isCancelled()) {
            TextSourceTask textSourceTask = new TextSourceTask(activity, result, 6);
            textSourceTask.execute(file.getAbsolutePath());
        }
    }

    @Override
    protected void onCancelled() {
        // A newer load that cancelled this one is now current and shows its own text.
        if (activity.currentTask != this) {
            return;
        }
        activity.currentTask = null;
        // Text already on screen is shown again; otherwise a type 1 task with null content falls
        // back to loading the last text.
        if (activity.paragraphs != null) {
            activity.showText();
        } else {
            TextSourceTask textSourceTask = new TextSourceTask(activity, null, 1);
            textSourceTask.execute();
        }
    }

    @Override
    protected String doInBackground(Void... unused) {
        return parseInBackground(unused);
    }

    protected String parseInBackground(Void... unused) {
        return readBookText(file);
    }

    private String readBookText(File infile) {
        String output = "";
        // KFX files are rejected by extension before any reading is attempted.
        if (infile.getAbsolutePath().endsWith(".kfx")) {
            activity.showMessage("Error: KFX file not supported!", "The new Kindle format KFX is currently not supported!", false);
            cancel(true);
            return output;
        }
        try {
            reader = new MobiFile(infile, progressReporter);
            String bookText = reader.readText();
            output = buildPages(bookText);
        } catch(FileNotFoundException e) {
            activity.showMessage(activity.getString(R.string.file_not_found), "", false);
            cancel(true);
            return output;
        } catch(NegativeArraySizeException e) {
            activity.reportError(e, false);
            activity.showMessage("Error: Negative Array Size!", "Seems there is a problem with my code reading the Kindle file. Please contact me at 'Setting->Feedback' so I can improve my code!", false);
            e.printStackTrace();
            cancel(true);
            return output;
        } catch(Exception e) {
            activity.reportError(e, true);
            activity.showMessage(activity.getString(R.string.error_loading, activity.getString(R.string.kindle)), e.toString(), false);
            cancel(true);
        } catch(OutOfMemoryError e) {
            activity.showMessage(activity.getString(R.string.out_of_memory), activity.getString(R.string.not_enough_memory), false);
            cancel(true);
        }
        return output;
    }

    /**
     * Works over the HTML in two passes: first image tags are removed, then a regex walks block
     * elements and bare text runs in document order. A heading, or a paragraph whose only content
     * is one bold run, starts a new page and is written upper-cased. List items get a bullet, and
     * every other match becomes one plain-text line with non-breaking spaces turned into spaces.
     * Empty input returns "(no text)" and leaves the title empty.
     */
    private String buildPages (String paraSeq) {
        int n = 0;
        int page = 0;
        boolean foundTitle = false;
        String s = "";
        long tLen = paraSeq.length();
        activity.bookTitle = "";
        if (tLen == 0) {
            return "(no text)";
        }
        StringBuilder stringBuilder = new StringBuilder();
        paraSeq = paraSeq.replaceAll("(?s)<\\s*img.+?>", "");
        activity.bookTitle = reader.getTitle();
        // Page 1 is opened with the book title before the loop, so the first title found adds no
        // second marker.
        stringBuilder.append("<<Page 1>>\n");
        stringBuilder.append(activity.bookTitle + "\n");
        // Group 2 holds the tag name and is null for a bare text run between '>' and '<'. The
        // backreference makes each element end at a closing tag of the same name.
        Pattern pattern = Pattern.compile("(?si)(<(table|p|h\\d|li)\\b(.+?)(\\/\\2>)|(?<=>)([^<>]+?)(?=<))");
        Matcher matcher = pattern.matcher(paraSeq);
        while (matcher.find()) {
            n++;
            // Progress is published on every 13th match. A match at offset 500 of 2000 characters
            // gives 500*10000/2000 = 2500, shown as 25.00%. The long factor keeps the product from
            // overflowing int on large books.
            if (n % 13 == 0) {
                publishProgress(1, (int) (matcher.start() * 10000L / tLen));
            }
            if (matcher.group(0).startsWith("<h")) {
                foundTitle = true;
                s = Html.fromHtml(matcher.group(0)).toString().replace('\u00A0',' ').trim();
            } else {
                // Only p elements are tested for the bold-only form. foundTitle is false at the
                // start of every iteration, so table, li and text-run matches never count as
                // titles.
                if (matcher.group(2) != null && matcher.group(2).equals("p")) {
                    foundTitle = matcher.group(0).matches("(<[^<>]+?>)+?<b>(.+?)<\\/b>(<[^<>]+?>)+?");
                }
                if (foundTitle) {
                    // The title is cut from the first <b> through the end of the first </b>, so
                    // markup around the bold run is dropped.
                    int ts = matcher.group(0).indexOf("<b>");
                    int te = matcher.group(0).indexOf("</b>");
                    s = Html.fromHtml(matcher.group(0).substring(ts, te + "</b>".length())).toString().replace('\u00A0',' ').trim();
                }
            }
            // A heading or bold run with no visible text is not treated as a title.
            if (s.equals("")) {
                foundTitle = false;
            }

            if (foundTitle) {
                // pageCount tracks how many titles have been found so far and changes only when
                // one is found.
                page++;
                activity.pageCount = page;
                System.out.println(page + ":" + s + ":" + (int) s.charAt(0));
                if (page > 1) {
                    stringBuilder.append("<<Page " + page + ">>\n");
                }
                stringBuilder.append(s.toUpperCase(Locale.getDefault()) + "\n");
                foundTitle = false;
                continue;
            }

            if (matcher.group(2) != null && matcher.group(2).equals("li")) {
                stringBuilder.append("• ");
            }

            // Whitespace-only text runs between tags are skipped, as is anything that renders to
            // empty text.
            if (!matcher.group(0).trim().equals("")) {
                s = Html.fromHtml(matcher.group(0)).toString().replace('\u00A0',' ').trim();
                if (!s.equals("")) {
                    stringBuilder.append(s.trim() + "\n");
                }
            }
        }

        return stringBuilder.toString();
    }

}
