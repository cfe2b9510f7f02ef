package elsaro.wolf.speedreading;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.RandomAccessFileOrArray;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends ActionBarActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private int currentPara, currentPos;

    private TextView tVPara, tVPage, tVTime;
    private boolean isEmpty;
    private SharedPreferences prefs;

    private int currentPage, totalPages, currentType = 0;
    private Map<Integer, ArrayList<String>> textWithPage;
    public int needLoadPage;
    private ArrayList<Integer> pageParaMapping;
    private boolean isPageProcessReady, converted;

    private Handler waitHandler = new Handler();

    private String currentFilename = "";
    private String currentTitle = "";

    private ArrayList<String> paragraph;

    private AsyncTask currentlyRunning;

    class LoadPDFTask extends AsyncTask<Void, Integer, Void> {

        private File mPath;

        @SuppressWarnings("deprecation")
        AlertDialog dialog;
        PdfTextExtractor pdfTextExtractor;
        PdfReader reader;

        private int currentLoadPage;

        int loadCount = 0;
        ArrayList<String> tempParagraph = null;
        ArrayList<Integer> tempPage = null;

        LoadPDFTask(File sourcePath) {
            mPath = sourcePath;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPreExecute() {

            tVPara.setText(getString(R.string.preparing, getString(R.string.pdf)));
            tVPara.setClickable(false);
            dialog = loadDialog(getString(R.string.preparing, getString(R.string.pdf)));

            // The previous load is stopped even if this file then fails to open.
            if (currentlyRunning != null) {
                if (currentlyRunning.cancel(true)) {
                    currentTitle = "";
                }
            }

            try {
                prepare();
            } catch (FileNotFoundException e) {

                showSimpleAlertDialog(getString(R.string.file_not_found), "", false);
                dialog.dismiss();
                this.cancel(true);

            } catch (Exception e) {

                sendException(e);

                showSimpleAlertDialog(getString(R.string.error_loading, getString(R.string.pdf)),
                        getString(R.string.unable_to_load_this, getString(R.string.pdf)), false);
                dialog.dismiss();
                this.cancel(true);

            } catch (OutOfMemoryError e) {

                showSimpleAlertDialog(getString(R.string.out_of_memory),
                        getString(R.string.unable_to_load_this, getString(R.string.pdf)), false);
                dialog.dismiss();
                this.cancel(true);

            } catch (Error e) {

                showSimpleAlertDialog(getString(R.string.error_loading, getString(R.string.pdf)),
                        getString(R.string.unable_to_load_this, getString(R.string.pdf)), false);
                dialog.dismiss();
                this.cancel(true);

            }


            // The task becomes current only when the file opened, so a failed open never takes
            // over from a running load.
            if (!this.isCancelled()) {
                if (currentlyRunning != null) {
                    currentlyRunning.cancel(true);
                }

                destroyBPTask();
                currentlyRunning = this;
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // This is skipped when onPreExecute cancelled the task after a failed open.
            if (!this.isCancelled()) {
                isPageProcessReady = false;
                converted = false;
                currentPage = prefs.getInt(mPath.getAbsolutePath() + "Page", 0);
                textWithPage = new HashMap<>();

                try {
                    reading();
                } catch (Exception e) {
                    sendException(e);
                    showSimpleAlertDialog(getString(R.string.error_loading, getString(R.string.pdf)),
                            getString(R.string.loading_suspended), false);
                } catch (OutOfMemoryError e) {
                    showSimpleAlertDialog(getString(R.string.out_of_memory),
                            getString(R.string.loading_suspended), false);
                } catch (Error e) {
                    showSimpleAlertDialog(getString(R.string.error_loading, getString(R.string.pdf)),
                            getString(R.string.loading_suspended), false);
                }
                // A newer load may have replaced this task. Only the current one may overwrite
                // paragraph and the page mapping.
                if (currentlyRunning == this) {
                    postprocess();
                }
            }
            return null;
        }

        private void postprocess() {
            tempParagraph = new ArrayList<>();
            for (int i = 0; i < totalPages; i++) {
                if (textWithPage.get(i) != null) {
                    tempParagraph.addAll(textWithPage.get(i));
                } else {
                    tempParagraph.add("(Page Not Loaded)");
                }

                if (i > 0) {
                    // Prefix sums over the per-page paragraph counts. For counts [3, 2, 4] this
                    // gives [3, 5, 9], and the next two lines turn that into [0, 3, 5]. An
                    // unloaded page counts as 1, which matches its single placeholder paragraph.
                    tempPage.set(i, tempPage.get(i) + tempPage.get(i - 1));
                }
            }
            // Turn the running totals into the index of each page's first paragraph
            tempPage.remove(tempPage.size() - 1);
            tempPage.add(0, 0);
            isPageProcessReady = true;

            if (tempParagraph != null && tempParagraph.size() != 0) {
                paragraph = tempParagraph;
                pageParaMapping = tempPage;
                prefs.edit().putString("Essay", saveTextWithPage()).commit();

                // The conversion runs at most once per load. A second run would add the page
                // offset again.
                if (!converted) {
                    try {
                        // The saved paragraph was relative to the first page shown. Adding that
                        // page's start index makes it an index into the full list. For mapping [0,
                        // 3, 5] and saved page 2, paragraph 1 becomes 6.
                        currentPara += pageParaMapping.get(currentPage);
                    } catch (Exception e) {
                        currentPara = 0;
                    }
                    converted = true;
                }
                finishLoading();
            }
        }

        private void prepare() throws IOException {
            reader = new PdfReader(new RandomAccessFileOrArray(mPath.getAbsolutePath()), null);
            pdfTextExtractor = new PdfTextExtractor(reader);
        }

        private void reading() throws IOException {
            totalPages = reader.getNumberOfPages();
            currentLoadPage = currentPage;
            needLoadPage = currentLoadPage;
            // Each page starts with a count of 1, for the "(Page Not Loaded)" entry postprocess
            // uses for pages never loaded.
            tempPage = new ArrayList<>();
            for (int i = 0; i < totalPages; i++) {
                tempPage.add(1);
            }

            // Load pages starting from the saved one, jumping to any page requested meanwhile
            while (loadCount < totalPages && !this.isCancelled()) {

                // This page was already loaded after an earlier jump, so step to the next one with
                // wrap-around. It is not counted again, so loadCount reaches totalPages only when
                // every page has been loaded exactly once.
                if (textWithPage.get(currentLoadPage) != null) {
                    currentLoadPage++;
                    if (currentLoadPage >= totalPages) {
                        currentLoadPage = 0;
                    }
                    needLoadPage = currentLoadPage;
                } else {
                    // The extractor numbers pages from 1, while currentLoadPage is 0-based.
                    tempParagraph = new ArrayList<>(Arrays.asList(parsedFromRaw(pdfTextExtractor.getTextFromPage(currentLoadPage + 1), true).split("\\n")));
                    // split drops trailing empty strings, so a page whose text is only newlines,
                    // such as "\n\n", yields no entries.
                    if (tempParagraph.size() == 0) {
                        tempParagraph.add("(no text)");
                    }
                    tempPage.set(currentLoadPage, tempParagraph.size());
                    textWithPage.put(currentLoadPage, tempParagraph);

                    publishProgress(currentLoadPage, ++loadCount);

                    if (currentLoadPage == needLoadPage) {
                        currentLoadPage++;
                        if (currentLoadPage >= totalPages) {
                            currentLoadPage = 0;
                        }
                        needLoadPage = currentLoadPage;
                        continue;
                    } else {
                        // Another thread changed needLoadPage while this page was loading, so jump
                        // to the requested page. Sequential loading then continues from there, not
                        // from the earlier position.
                        currentLoadPage = needLoadPage;
                    }
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            // Only the first page loaded, which is the saved page, is shown at once. Reading can
            // then start while the remaining pages load in the background.
            if (values[1] == 1) {

                paragraph = textWithPage.get(values[0]);

                if (paragraph != null && paragraph.size() != 0) {
                    currentType = 5;
                    currentFilename = mPath.getAbsolutePath();
                    // This value is relative to the single page now in paragraph. postprocess
                    // converts it later.
                    currentPara = prefs.getInt(currentFilename + "Para", 0);
                    currentPos = prefs.getInt(currentFilename + "Pos", 0);
                    isEmpty = prefs.getBoolean(currentFilename + "isEmpty", false);

                    Toast temp = Toast.makeText(getBaseContext(), getString(R.string.load_from) + mPath.getAbsolutePath(), Toast.LENGTH_SHORT);
                    temp.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    temp.show();

                    finishLoading();
                    finishLoadingUI();
                    tVPara.setClickable(false);
                    changePause(true);
                }

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
            DecimalFormat dFormat = new DecimalFormat("0.00");
            // For example, 3 of 8 pages loaded shows "37.50%".
            tVPara.setText(getString(R.string.loading_file, getString(R.string.pdf)) + dFormat.format((values[1] * 100.0 / totalPages)) + "%");
            System.out.println("Weee:" + tVPara.isClickable());
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            if (currentlyRunning == this) {
                tVTime.setTypeface(null, 0);

                if (paragraph == null || paragraph.size() == 0) {
                    showSimpleAlertDialog(getString(R.string.error), getString(R.string.nothing_is_loaded), false);
                } else {
                    updateTime(0);
                    tVPara.setClickable(true);
                    setParaText();
                }

            }
        }

        @Override
        protected void onCancelled() {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // Only the current task restores the UI. A replaced task leaves it to its successor.
            if (currentlyRunning == this) {
                isPageProcessReady = true;
                tVTime.setTypeface(null, 0);

                if (paragraph != null && paragraph.size() != 0) {
                    updateTime(0);
                    tVPara.setClickable(true);
                    setParaText();
                }

            }

        }
    }

    class LoadPageTask extends AsyncTask<Void, Integer, Void> {

        private int page, para, type;
        private ProgressDialog dialog;

        LoadPageTask(int load_page, int load_para, int load_type) {
            page = load_page;
            para = load_para;
            type = load_type;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is made only when the page still has to be loaded, so it may stay null.
            if (textWithPage.get(page) == null) dialog = loadDialog(getString(R.string.loading_page));

            super.onPreExecute();

        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(Void aVoid) {

            setParaText();

            // -1 waits for a new paragraph. Any other type restarts Waiting from the new position,
            // after earlier callbacks are dropped.
            if (type == -1) {
                waitForNewPara();
            } else {
                waitHandler.removeCallbacksAndMessages(null);
                waitHandler.post(new Waiting(currentPara, currentPos, type));
            }

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            super.onPostExecute(aVoid);
        }


        @Override
        protected Void doInBackground(Void... voids) {
            // Ask the PDF loader for this page and wait until it is there
            while (textWithPage.get(page) == null) {
                try {
                    // Written on every poll so the PDF loader's loop jumps to this page. It is
                    // repeated because the loader resets needLoadPage after each page.
                    needLoadPage = page;
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Until postprocess has run, paragraph holds just one page and currentPara is relative
            // to it. Afterwards it indexes the flat list through pageParaMapping.
            if (!isPageProcessReady) {

                paragraph = textWithPage.get(page);

                // -1 asks for the last paragraph of the page.
                if (para == -1) {
                    currentPara = paragraph.size() - 1;
                } else {
                    currentPara = para;
                }

                finishLoading();
            } else {
                if (para == -1) {
                    // The next page's start minus one is this page's last paragraph. For mapping
                    // [0, 3, 5] and page 1, that is 4.
                    currentPara = pageParaMapping.get(page + 1) - 1;
                } else {
                    // For mapping [0, 3, 5], page 1 and para 2, this gives 5.
                    currentPara = pageParaMapping.get(page) + para;
                }
            }

            return null;
        }
    }

    class LoadStringTask extends AsyncTask<String, Integer, String> {
        /**
         * Load sources. Each one is mapped to its own currentType value in onPostExecute.
         */
        static final int LAST = 1, FILE = 2, SHARED = 3, PASTE = 4, FB2 = 5, KINDLE = 6;
        private String shareString;
        int type;

        public LoadStringTask(String string, int load_type) {
            shareString = string;
            type = load_type;
            // FB2 and Kindle loads keep the title set before the task starts.
            if (load_type != FB2 && load_type != KINDLE) {
                currentTitle = "";
            }
        }

        @Override
        protected void onPreExecute() {
            tVPara.setText(getString(R.string.parsing_text));
            tVPara.setClickable(false);
            tVPage.setClickable(false);
        }

        @Override
        protected String doInBackground(String... filename) {

            // A null string means restoring the last text from preferences rather than parsing new
            // input.
            if (shareString == null) {
                loadPreference();
            } else {
                try {
                    parsedFromRawAndSave(shareString, true);
                } catch (OutOfMemoryError er) {
                    showSimpleAlertDialog(getString(R.string.out_of_memory), getString(R.string.not_enough_memory), false);
                    this.cancel(true);
                    return "";
                }

                // With no filename there is no saved position, so reading starts from the top.
                if (filename.length == 0 || filename[0] == null) {
                    currentPos = 0;
                    currentPara = 0;
                    currentPage = 0;
                    isEmpty = false;
                    currentFilename = "";
                    currentTitle = "";

                } else {
                    currentPage = prefs.getInt(filename[0] + "Page", 0);
                    // pageParaMapping has one entry per page. A saved page past the end falls back
                    // to the first page.
                    if (currentPage >= pageParaMapping.size()) {
                        currentPage = 0;
                    }
                    int savedPara = prefs.getInt(filename[0] + "Para", 0);
                    // The saved paragraph is page-relative. The stored text is already flat, so it
                    // is made global at once.
                    currentPara = pageParaMapping.get(currentPage) + savedPara;
                    currentPos = prefs.getInt(filename[0] + "Pos", 0);
                    isEmpty = prefs.getBoolean(filename[0] + "Empty", false);

                    // Cancelling inside doInBackground makes AsyncTask call onCancelled instead of
                    // onPostExecute.
                    if (!finishLoading()) {
                        this.cancel(true);
                        return "";
                    } else {
                        // The filename is returned so onPostExecute can record it as the last
                        // loaded file.
                        return filename[0];
                    }
                }
            }

            if (!finishLoading()) {
                this.cancel(true);
            }

            return "";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onCancelled() {
            tVPage.setClickable(true);
            tVPara.setClickable(true);
            if (paragraph != null && paragraph.size() != 0) {
                setParaText();
            }
        }

        @Override
        protected void onPostExecute(String filename) {
            tVPage.setClickable(true);
            tVPara.setClickable(true);
            if (!isCancelled()) {
                // Text loads are fully parsed here, so the mapping is ready and currentPara is
                // already global. LoadPageTask then takes its mapping branch.
                isPageProcessReady = true;
                converted = true;

                String tempMsg = "";
                switch (type) {
                    case LAST:
                        tempMsg = getString(R.string.load_from, getString(R.string.last_text));
                        break;
                    case FILE:
                    case FB2:
                    case KINDLE:
                        currentFilename = filename;
                        tempMsg = getString(R.string.load_from, filename);
                        prefs.edit().putString("LastLoadFile", filename).commit();
                        if (type == FB2) {
                            currentType = 8;
                        } else if (type == KINDLE) {
                            currentType = 9;
                        } else {
                            currentType = 2;
                        }
                        break;
                    case SHARED:
                        prefs.edit().putString("LastLoadFile", "").commit();
                        currentFilename = "";
                        tempMsg = getString(R.string.load_from, getString(R.string.shared_text));
                        currentType = 3;
                        break;
                    case PASTE:
                        prefs.edit().putString("LastLoadFile", "").commit();
                        currentFilename = "";
                        tempMsg = getString(R.string.load_from, getString(R.string.paste_text));
                        currentType = 4;
                        break;
                }

                finishLoadingUI();

                changePause(true);
                getIntent().setAction("");

                Toast temp = Toast.makeText(getBaseContext(), tempMsg, Toast.LENGTH_SHORT);
                temp.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                temp.show();
            }
        }
    }

}
