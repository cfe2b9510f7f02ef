/*
 * Reads a plain text file, or a cache file when useCache was called, in the background and keeps
 * its non-blank lines, trimmed, for a TextSourceTask. onPreExecute makes this task
 * activity.loadTask in place of any running load. On an error or too many undecodable characters
 * the task shows a dialog and cancels itself. onCancelled then shows the earlier text or starts an
 * empty TextSourceTask.
 */
package elsaro.wolf.speedreading;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;

class TextLoadTask extends AsyncTask<Void, Integer, String> {

    final MainActivity activity;
    
    /**
     * Changes only the progress label and the source type given to TextSourceTask: 0 for a cache
     * file, 2 for text.
     */
    private boolean cacheMode = false;
    private File file;

    TextLoadTask(MainActivity activity, File file) {
        super();
        this.activity = activity;
        this.file = file;
    }

    @Override
    protected void onPreExecute() {
        if (activity.loadTask != null) activity.loadTask.cancel(true);
        activity.loadTask = this;
    }

    @Override
    protected String doInBackground(Void[] objects) {
        return load(objects);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is in hundredths of a percent; with "#.00", 1234 is shown as 12.34%.
        DecimalFormat formatter = new DecimalFormat("#.00");
        activity.statusText.setText(activity.getString(R.string.loading_file, cacheMode ? activity.getString(R.string.cache)
            : activity.getString(R.string.text)) + formatter.format(values[0] / 100.0) + "%");
    }

    @Override
    protected void onPostExecute(String result) {
        activity.loadTask = null;
        if (!isCancelled()) new TextSourceTask(activity, result, cacheMode ? 0 : 2).execute(file.getAbsolutePath());
    }

    /**
     * Returns this so the call can be chained before execute.
     */
    TextLoadTask useCache() {
        cacheMode = true;
        return this;
    }

    @Override
    protected void onCancelled() {
        // A newer load that cancelled this one is now current and shows its own text.
        if (activity.loadTask != this) return;
        activity.loadTask = null;
        if (activity.paragraphs != null) activity.showEssay();
        else new TextSourceTask(activity, null, 1).execute();
    }

    protected String load(Void[] objects) {
        return readTextFile(file);
    }

    private String readTextFile(File source) {
        try {
            // The reader is kept in the activity's textReader field and closed again in finally.
            activity.textReader = new BufferedReader(new FileReader(file));
            if (activity.textReader != null) {
                int iterator = 0;
                int invalidCharacters = 0;
                long currentCharacterPosition = 0;
                long filesize = file.length();
                // Capacity is preset to the file size in bytes.
                StringBuilder contentBuilder = new StringBuilder((int) filesize);
                String currentLine = activity.textReader.readLine();
                // replace a byte order mark on the first line
                if ((currentLine != null) && (currentLine.indexOf((char) 65279) != -1))
                    currentLine = currentLine.replace((char) 65279, ' ');
                while ((currentLine != null) && !isCancelled()) {
                    iterator++;
                    currentCharacterPosition += currentLine.length();
                    // Progress is the characters read, without line breaks, against the file size
                    // in bytes, in hundredths of a percent. Every 147th line reports it, blank
                    // lines included.
                    if (iterator % 147 == 0) publishProgress((int) ((10000 * currentCharacterPosition) / filesize));
                    // Whitespace-only lines are dropped but still count toward progress.
                    if (currentLine.matches("\\s*")) {
                        currentLine = activity.textReader.readLine();
                        continue;
                    }
                    // U+FFFD marks input the reader could not decode.
                    if (currentLine.indexOf((char) 65533) != -1) {
                        invalidCharacters += activity.countInvalidCharacters(currentLine);
                    }
                    contentBuilder.append(currentLine.trim());
                    contentBuilder.append("\n");
                    // More than 50 undecodable characters stop the load with a dialog and cancel
                    // the task, and the text read so far is discarded.
                    if (invalidCharacters > 50) {
                        activity.showAndLogDialog(activity.getString(R.string.error_loading, activity.getString(R.string.text)),
                            activity.getString(R.string.non_unicode_encoding) + "\n" + activity.getString(R.string.select_all_text), false);
                        activity.textReader.close();
                        cancel(true);
                        return "";
                    }
                    currentLine = activity.textReader.readLine();
                }
                // A few undecodable characters only bring up a warning; the text is still
                // returned.
                if (invalidCharacters > 0) {
                    activity.showAndLogDialog(activity.getString(R.string.invalid_characters), "", false);
                }
                activity.textReader.close();
                return contentBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            activity.showAndLogDialog(activity.getString(R.string.file_not_found), "", false);
            cancel(true);
        } catch (Exception e) {
            activity.reportException(e, true);
            activity.showAndLogDialog(activity.getString(R.string.error), activity.getString(R.string.error_loading, activity.getString(R.string.text)), false);
            cancel(true);
        } catch (OutOfMemoryError e) {
            activity.showAndLogDialog(activity.getString(R.string.out_of_memory), activity.getString(R.string.not_enough_memory), false);
            cancel(true);
        } finally {
            try {
                if (activity.textReader != null) activity.textReader.close();
            } catch (IOException e) {
            }
        }
        // Reached only after an error has cancelled the task, so onPostExecute never receives this
        // empty result.
        return "";
    }

}
