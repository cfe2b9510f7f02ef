/*
 * Parses a text source into the activity's paragraphs in the background, restores the saved
 * reading position for it, and then records where the text came from. The constructor's type
 * decides two things: whether the old title survives, and which textSource and file path
 * onSourceLoaded stores. A null or empty source reloads the last text instead, and a missing file
 * name resets the position to the start. Any failed prepareText cancels the task, so onCancelled
 * runs and onSourceLoaded is skipped.
 */
package elsaro.wolf.speedreading;

import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

class TextSourceTask extends AsyncTask<String, Integer, String> {
    final private MainActivity activity;
    private String source;
    int sourceType;

    @Override
    protected String doInBackground(String... filenames) {
        return loadSource(filenames);
    }

    @Override
    protected void onPostExecute(String result) {
        onSourceLoaded(result);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        showProgress(progress);
    }

    public TextSourceTask(MainActivity parent, String content, int type) {
        this.activity = parent;
        this.source = content;
        this.sourceType = type;
        //clear the previous title
        if (type != 5 && type != 6 && type != 9 && type != 10) {
            activity.bookTitle = "";
        }
    }

    @Override
    protected void onPreExecute() {
        activity.statusView.setText(activity.getString(R.string.parsing_text));
        activity.statusView.setClickable(false);
        activity.controlView.setClickable(false);
        // Registering as currentTask lets a later load cancel this one and lets onCancelled tell
        // whether it is still current.
        if (activity.currentTask != null) {
            activity.currentTask.cancel(true);
        }
        activity.currentTask = this;
    }

    protected String loadSource(String... filenames) {
        String fn;
        // Empty content means reloading the last text rather than parsing.
        if (source == null || source.equals("")) {
            activity.loadLastText();
            if (!activity.prepareText()) {
                cancel(true);
            }
            return "";
        }
        try {
            activity.parseText(source, true);
        } catch (OutOfMemoryError e) {
            activity.showMessage(activity.getString(R.string.out_of_memory), activity.getString(R.string.not_enough_memory), false);
            cancel(true);
            return "";
        }

        // Without a file name the text has no saved position, so everything starts at zero with no
        // title.
        if (filenames.length == 0 || filenames[0] == null) {
            activity.wordIndex = 0;
            activity.paragraphIndex = 0;
            activity.pageIndex = 0;
            activity.emptyText = false;
            activity.filePath = "";
            activity.bookTitle = "";
            if (!activity.prepareText()) {
                cancel(true);
            }
            return "";
        }

        fn = filenames[0];
        // For type 0 the file name argument is replaced by pendingFilePath, which onSourceLoaded
        // later moves into filePath.
        if (sourceType == 0) {
            fn = activity.pendingFilePath;
        }
        activity.filePath = fn;
        try {
            // Saved values are keyed by the file path plus "Page", "Para" and "Pos". With
            // pageOffsets [0, 3, 8], saved page 2 and paragraph 1 give paragraphIndex 8 + 1 = 9. A
            // saved page past the offsets falls back to page 0, and any exception resets all three
            // values to zero.
            activity.pageIndex = activity.prefs.getInt(fn + "Page", 0);
            if (activity.pageIndex >= activity.pageOffsets.size()) {
                activity.pageIndex = 0;
            }
            activity.paragraphIndex = (int) activity.pageOffsets.get(activity.pageIndex) + activity.prefs.getInt(fn + "Para", 0);
            activity.wordIndex = activity.prefs.getInt(fn + "Pos", 0);
        } catch (Exception e) {
            activity.paragraphIndex = 0;
            activity.pageIndex = 0;
            activity.wordIndex = 0;
        }
        System.out.println("doInBackgroundLST:" + fn + ":" + activity.prefs.getInt(fn + "Page", 0) + ":" + activity.prefs.getInt(fn + "Para", 0) + ":" + activity.prefs.getInt(fn + "Pos", 0) + ":" + activity.pageOffsets.get(activity.pageIndex));
        activity.emptyText = activity.prefs.getBoolean(fn + "Empty", false);

        // Only type 6 reports the file as loaded here.
        if (sourceType == 6) {
            activity.onFileLoaded(fn);
        }
        // Cancelling here means onCancelled runs instead of onSourceLoaded.
        if (!activity.prepareText()) {
            cancel(true);
            fn = "";
        }
        return fn;
    }

    protected void showProgress(Integer... progress) {
    }

    protected void onCancelled() {
        // A newer task that cancelled this one is now current and re-enables the views itself.
        if (activity.currentTask != this) {
            return;
        }
        activity.controlView.setClickable(true);
        activity.statusView.setClickable(true);
        activity.currentTask = null;
        if (activity.paragraphs == null || activity.paragraphs.size() == 0) {
            return;
        }
        activity.showText();
    }

    /**
     * The returned file name becomes filePath for file-backed types. Each type maps to a
     * textSource value: 5 to 8, 6 to 9, 7 to 10, 8 to 11, 10 to 1, 2 to 2, 3 to 3, 4 to 4 and 9 to
     * 12. Type 0 asks getSourceType, and type 1 keeps the current value.
     */
    protected void onSourceLoaded(String result) {
        String str = "";
        activity.controlView.setClickable(true);
        activity.statusView.setClickable(true);
        activity.currentTask = null;
        if (isCancelled()) {
            return;
        }
        // The whole text is now in paragraphs, so loading counts as finished and the position set
        // in loadSource counts as restored.
        activity.allPagesLoaded = true;
        activity.positionRestored = true;
        switch (sourceType) {
            case 0:
                activity.filePath = activity.pendingFilePath;
                activity.bookTitle = activity.pendingTitle;
                activity.pendingFilePath = "";
                activity.pendingTitle = "";
                str = activity.getString(R.string.load_from, activity.filePath);
                // The last loaded file is remembered under "LastLoadFile". Shared and pasted text
                // clear it because they have no file.
                activity.prefs.edit().putString("LastLoadFile", activity.filePath).commit();
                activity.textSource = activity.getSourceType(result);
                break;
            case 1:
                str = activity.getString(R.string.load_from, activity.getString(R.string.last_text));
                break;
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
                activity.filePath = result;
                str = activity.getString(R.string.load_from, result);
                activity.prefs.edit().putString("LastLoadFile", result).commit();
                if (sourceType == 5)
                    activity.textSource = 8;
                else if (sourceType == 6)
                    activity.textSource = 9;
                else if (sourceType == 7)
                    activity.textSource = 10;
                else if (sourceType == 8)
                    activity.textSource = 11;
                else if (sourceType == 10)
                    activity.textSource = 1;
                else activity.textSource = 2;
                break;
            case 3:
                activity.prefs.edit().putString("LastLoadFile", "").commit();
                activity.filePath = "";
                str = activity.getString(R.string.load_from, activity.getString(R.string.shared_text));
                activity.textSource = 3;
                break;
            case 4:
                activity.prefs.edit().putString("LastLoadFile", "").commit();
                activity.filePath = "";
                str = activity.getString(R.string.load_from, activity.getString(R.string.paste_text));
                activity.textSource = 4;
                break;
            /**
             * case 5 - see above
             */
            case 9:
                activity.filePath = result;
                str = activity.getString(R.string.load_from, activity.getString(R.string.evernote));
                activity.prefs.edit().putString("LastLoadFile", result).commit();
                activity.textSource = 12;
                break;
        }
        activity.refreshViews();
        activity.enableReading(true);
        activity.getIntent().setAction("");
        Toast textToast = Toast.makeText(activity.getBaseContext(), str, Toast.LENGTH_SHORT);
        textToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        textToast.show();
    }

}
