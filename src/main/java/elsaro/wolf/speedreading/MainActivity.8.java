package elsaro.wolf.speedreading;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.common.api.GoogleApiClient;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends ActionBarActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {


    public static int timeDelayDash;
    public static int timeDelayCapital;
    public static int timeDelayNumber;
    public static int timeDelayBracket;
    public static int timeDelayPause;
    public static int timeDelayPunc;
    public static int longWordDelay;

    private boolean infoPosOriginal = false;
    private boolean isActivityRunning = false;

    private Dialog currentDialog;

    private Handler waitHandler = new Handler();

    private SharedPreferences prefs;

    private ArrayList<Integer> pageParaMapping;

    private int totalPages;

    private int countLoaded; //to check our memory usage!

    private static final int[] DEFAULT_LIGHT_THEME = {0xFFFFFFFF, 0xFFE3E3E3, Color.BLACK, Color.RED};

    private String currentFilename = "";

    private int currentPara;
    private SeekBar seekBar;

    private Map<Integer, ArrayList<WordNode>> everyWords;

    private ArrayList<String> paragraph;
    private Menu mainMenu;

    private int orpPosL;
    private int orpPosP;

    private int searchPos;

    private int WPM_Max;
    private int WPM_interval;

    private int bgColor;
    private int mainTextColor;

    private int fontsize;

    /**
     * Playback is paused before the confirmation is shown.
     */
    private void setResetOptionDialog() {
        changePause (true);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.reset_default_options);
        alert.setMessage(R.string.are_you_sure);
        alert.setIcon(R.drawable.ic_warning);
        alert.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        setHaveTimer(true);
                        mainMenu.findItem(R.id.optionSetTimer).setChecked(true);

                        setHavePunctuation(true);
                        mainMenu.findItem(R.id.optionSetPause).setChecked(true);

                        setHaveTarget(true);
                        mainMenu.findItem(R.id.optionSetORP).setChecked(true);

                        setHaveAutoPause(true);
                        mainMenu.findItem(R.id.optionAutoPause).setChecked(true);

                        setHideControls(false);
                        mainMenu.findItem(R.id.optionHideControls).setChecked(false);

                        setHaveMarker(false);
                        mainMenu.findItem(R.id.optionMarker).setChecked(false);

                        infoPosOriginal = false;
                        setInfoPos();

                        fontsize = 50;
                        updateFont();

                        WPM_Max = 1000;
                        WPM_interval = 50;
                        // The new maximum must be set before setProgress, because SeekBar clamps
                        // progress to its current max.
                        setSeekbarMax();
                        seekBar.setProgress(9);

                        changeBG(DEFAULT_LIGHT_THEME); // light theme

                        prefs.edit().putInt("ColorPref", 1).commit();
                        setColors();
                        mainMenu.findItem(R.id.themeLight).setChecked(true);

                        mainMenu.findItem(R.id.SingleMode).setIcon(
                                R.drawable.ic_action_notsingle);
                        changeSingle();
                        setOrientation(true);

                        timeDelayPause = 40;
                        timeDelayPunc = 30;
                        timeDelayDash = 30;
                        timeDelayCapital = 20;
                        timeDelayNumber = 20;
                        timeDelayBracket = 20;
                        longWordDelay = 0;
                        // Delay values are static fields shared by all instances, so they are
                        // persisted right after being changed.
                        saveDelayPreference();

                        orpPosL = 50;
                        orpPosP = 50;
                        setAllTextMargin(-1);
                    }
                });

        alert.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                    }
                });

        AlertDialog dialog = alert.create();
        showDialog(dialog);
    }

    /**
     * Stores the interval and maximum before seekbarMaxInt is called.
     */
    private void setSeekbarMax() {
        prefs.edit().putInt("WPM_interval", WPM_interval).commit();
        prefs.edit().putInt("WPM_Max", WPM_Max).commit();
        seekBar.setMax(seekbarMaxInt());
    }


    /**
     * Rebuilds the text with "<<Page n>>" lines, in the format parsedFromRawAndSave and
     * extractPage read back. With mapping [0,10,25] and 30 paragraphs, page 1 is 0–9, page 2 is
     * 10–24 and page 3 is 25–29. On OutOfMemoryError a notice is returned in place of the text,
     * and LastLoadFile is left unchanged.
     */
    private String saveTextWithPage() {
        String temp;

        try {

            int size = 0;

            for (int i = 0; i < paragraph.size(); i++) {
                // Two extra per paragraph for separators, and later 20 per page marker plus 64K
                // spare, so the builder should not need to grow.
                size += paragraph.get(i).length() + 2;
            }

            StringBuilder stringBuilder = new StringBuilder(size + totalPages * 20+65536);

            for (int i = 1; i <= pageParaMapping.size()-1; i++) {
                stringBuilder.append("<<Page " + i + ">>\n");
                stringBuilder.append(TextUtils.join("\n", paragraph.subList(
                        Math.min(pageParaMapping.get(i-1), paragraph.size()-1), Math.min(pageParaMapping.get(i),
                                paragraph.size()))));
                stringBuilder.append("\n");
            }

            stringBuilder.append("<<Page " + totalPages + ">>\n");
            stringBuilder.append(TextUtils.join("\n", paragraph.subList(
                    Math.min(pageParaMapping.get(pageParaMapping.size() - 1), paragraph.size()-1),
                    paragraph.size())));

            temp = stringBuilder.toString();

            prefs.edit().putString("LastLoadFile", currentFilename).commit();


        } catch (OutOfMemoryError e) {
            temp = "Last text was not saved due to Out of Memory!\nTry loading it from Library.";
        }
        return temp;
    }

    private void helpDialog() {
        changePause(true);
        View view;

        view = View.inflate(new ContextThemeWrapper(this,
                R.style.AppBaseTheme), R.layout.help_menu_paid, null);


        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.help_menu);
        alert.setView(view);


        alert.setPositiveButton(R.string.ok, null);

        AlertDialog dialog = alert.create();
        showDialog(dialog);
    }



    private void searchDialog(final String searchTerm) {
        View view;

        view = View.inflate(new ContextThemeWrapper(this,
                R.style.AppBaseTheme), R.layout.search_dialog, null);

        final ArrayList<int[]> searchArray = new ArrayList<int[]>();
        String paraText;
        int sPos;
        int sPara = 0;
        searchPos = 0;

        // Case is ignored by lowercasing both sides with Locale.US. After each hit the search
        // resumes past the match, so overlapping hits are not counted.
        while (sPara < paragraph.size()) {
            paraText = paragraph.get(sPara);

            sPos = paraText.toLowerCase(Locale.US).indexOf(
                    searchTerm.toLowerCase(Locale.US));

            while (sPos != -1) {
                searchArray.add(new int[]{sPara, sPos});
                sPos = paraText.toLowerCase(Locale.US).indexOf(
                        searchTerm.toLowerCase(Locale.US),
                        sPos + searchTerm.length());
            }
            sPara++;
        }

        // Shows a notice and opens no dialog when there are no hits.
        if (searchArray.size() == 0) {
            showSimpleAlertDialog(
                    getString(R.string.search_term_not_found),
                    getString(R.string.term_cannot_be_found, searchTerm), false);
            return;

        }

        final TextView paraLabel = (TextView) view.findViewById(R.id.paraLabel);
        final TextView searchPreview = (TextView) view
                .findViewById(R.id.searchPreview);

        searchPreview.setTextColor(mainTextColor);
        paraLabel.setTextColor(mainTextColor);

        view.findViewById(R.id.searchLayout).setBackgroundColor(bgColor);

        final ImageView bPrev = (ImageView) view.findViewById(R.id.dialogPrev);
        final ImageView bNext = (ImageView) view.findViewById(R.id.dialogNext);

        bPrev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                searchPos = searchPos - 1;
                SetArrow(bPrev, bNext, searchPos, searchArray.size());
                CharSequence temp = getSpanStringFromString(
                        paragraph.get(searchArray.get(searchPos)[0]),
                        searchArray.get(searchPos)[1],
                        searchArray.get(searchPos)[1] + searchTerm.length()
                );
                searchPreview.setText(temp);
                paraLabel.setText(getString(R.string.search_result, searchPos + 1,
                        searchArray.size())
                        + "\n"
                        + getString(R.string.paragraph_of,
                        searchArray.get(searchPos)[0] + 1, paragraph.size()));
            }
        });

        bNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                searchPos = searchPos + 1;
                SetArrow(bPrev, bNext, searchPos, searchArray.size());
                CharSequence temp = getSpanStringFromString(
                        paragraph.get(searchArray.get(searchPos)[0]),
                        searchArray.get(searchPos)[1],
                        searchArray.get(searchPos)[1] + searchTerm.length()
                );
                searchPreview.setText(temp);
                paraLabel.setText(getString(R.string.search_result, searchPos + 1,
                        searchArray.size())
                        + "\n"
                        + getString(R.string.paragraph_of,
                        searchArray.get(searchPos)[0] + 1, paragraph.size()));
            }
        });

        // The first hit is shown first, so previous starts disabled. Next is disabled as well when
        // there is only one hit.
        bPrev.setEnabled(false);
        bPrev.setImageResource(R.drawable.ic_action_previous_grey);

        if (searchPos == searchArray.size() - 1) {
            bNext.setEnabled(false);
            bNext.setImageResource(R.drawable.ic_action_next_grey);
        }

        CharSequence temp = getSpanStringFromString(
                paragraph.get(searchArray.get(searchPos)[0]), searchArray.get(searchPos)[1],
                searchArray.get(searchPos)[1] + searchTerm.length()
        );

        searchPreview.setText(temp);
        paraLabel.setText(
                getString(R.string.search_result, searchPos + 1,
                        searchArray.size())
                        + "\n"
                        + getString(R.string.paragraph_of,
                        searchArray.get(searchPos)[0] + 1, paragraph.size()));


        AlertDialog.Builder alert = new AlertDialog.Builder(this);


        alert.setView(view);

        alert.setTitle(getString(R.string.search_for) + searchTerm);
        alert.setPositiveButton(getString(R.string.jump_to_paragraph),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Restarts reading only when the hit is in another paragraph. Pending
                        // callbacks are removed first, so the old position does not keep running.
                        if (searchArray.get(searchPos)[0] != currentPara) {
                            currentPara = searchArray.get(searchPos)[0];
                            waitHandler.removeCallbacksAndMessages(null);
                            waitHandler.post(new Waiting(currentPara, 0, 0));
                        }

                    }
                }
        );

        alert.setNegativeButton(R.string.cancel, null);

        AlertDialog dialog = alert.create();
        showDialog(dialog);


    }

    private void aboutDialog() {
        changePause(true);

        WebView webView = new WebView(this);
        webView.setClickable(true);
        webView.loadUrl("file:///android_asset/AboutLog.html");


        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setInverseBackgroundForced(true);
        alert.setTitle("About Elsaro Speed Reading v3.5");

        alert.setView(webView);

        alert.setPositiveButton("Cool!", null);

        AlertDialog dialog = alert.create();
        showDialog(dialog);


    }

    /**
     * A break is joined into a space when the next line starts lowercase. A break after a
     * lowercase letter is also joined, unless the next line's second character, or its third after
     * a capital and a space, is a capital.
     */
    private String replaceBrokenLines(StringBuilder sssBuilder, String string) {
        return replaceAllByChunk(sssBuilder, string, "(\\n(?=[a-z])|(?<!([^a-z]|Mr\\.|Ms\\.|Mrs\\.|Dr\\.| [A-Z]\\.|[\\.?!][^\\w]{0,5}))\\n(?!([A-Z] |.)[A-Z]))", " ");
    }

    private String replaceHyphenatedLines(StringBuilder sssBuilder,
                                          String string) {
        // "read-\ning" becomes "reading".
        return replaceAllByChunk(sssBuilder, string, "-\\s*?\\n\\s*?", "");
    }

    private void parsedFromRawAndSave(String result, boolean fromText) {
        // Text already saved with page markers only needs splitting. Runs of newlines are merged,
        // so blank lines are dropped.
        if (result.startsWith("<<Page")) {
            paragraph = new ArrayList<String>(Arrays.asList(result.split("\\n+")));
        } else {
            result = result.trim();
            try {
                result = parsedFromRaw(result, fromText);
                paragraph = new ArrayList<String>(Arrays.asList(result.split("\\n")));
            } catch (OutOfMemoryError e) {
                // Fallback when normalising runs out of memory. It still splits on newlines and
                // trims whitespace around them.
                paragraph = new ArrayList<String>(Arrays.asList(result.split("\\s*?\\n\\s*")));
            }
        }

        // The placeholder is shown, but nothing is stored as Essay in that case.
        if (paragraph.size() == 0) {
            paragraph.add("(no text)");
        } else {
            prefs.edit().putString("Essay", result).commit();
        }
        extractPage();

        totalTimeEstimate();

    }

    /**
     * Removes every "<<Page n>>" line and records the index the next paragraph has after removal.
     * So pageParaMapping holds each page's first paragraph in ascending order. Text without
     * markers becomes one page starting at 0, so the list is never empty.
     */
    private void extractPage() {
        int pos = 0;
        pageParaMapping = new ArrayList<Integer>();
        while (pos <paragraph.size()) {
            if (paragraph.get(pos).matches("<<Page \\d+?>>")) {
                pageParaMapping.add(pos);
                // Do not advance pos after removal, because the next paragraph has shifted into
                // this slot.
                paragraph.remove(pos);
            } else {
                pos++;
            }
        }
        if (pageParaMapping.size() == 0) {
            pageParaMapping.add(0);
        }

        totalPages = pageParaMapping.size();
    }


    /**
     * Collapses the whitespace around each line break into a single newline first. For plain text
     * it then rejoins hyphenated words and broken lines. A pass that runs out of memory is
     * skipped, and s keeps the previous pass's result.
     */
    private String parsedFromRaw(String result, boolean fromText) {
        StringBuilder sssBuilder = new StringBuilder(result.length());

        String s = replaceAllByChunk(sssBuilder, result, "\\s*?\\n\\s*", "\n");

        try {
            // Needed because replaceAllByChunk appends to the shared builder.
            sssBuilder.setLength(0);
            if (fromText) {
                s = replaceHyphenatedLines(sssBuilder, s);
            }
        } catch (OutOfMemoryError e) {
            Log.e("Speed Read Project", "Not run 2");
        }

        try {
            sssBuilder.setLength(0);
            if (fromText) {
                s = replaceBrokenLines(sssBuilder, s);

            }
        } catch (OutOfMemoryError e) {
            Log.e("Speed Read Project", "Not run 3");

        }
        return (s == null || s.equals("")) ? "(no text)" : s;
    }

    private void updateDialog() {
        WebView webView = new WebView(this);
        webView.setClickable(true);

        webView.loadUrl("file:///android_asset/UpdateLog.html");

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setInverseBackgroundForced(true);
        alert.setTitle("Update Log v3.5");

        alert.setView(webView);

        alert.setPositiveButton(getString(R.string.ok), null);

        AlertDialog dialog = alert.create();
        dialog.show();
    }


    /**
     * The dialog cannot be cancelled, so the caller must dismiss it.
     */
    private ProgressDialog loadDialog(String text) {
        ProgressDialog progressDialog = new ProgressDialog(this);

        progressDialog.setMessage(text);
        progressDialog.setInverseBackgroundForced(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        return progressDialog;
    }


    /**
     * Keeps parsed words only for paragraphs within 500 of currentPara, for example 500 to 1500
     * when currentPara is 1000. countLoaded drops by one for each entry removed.
     */
    public void cleanUpMemory() {
        Log.e("Speed Read Project", "Clean Up Memory!");
        for (int i = currentPara + 500; i < paragraph.size(); i++) {
            if (everyWords.get(i) != null) {
                everyWords.remove(i);
                countLoaded--;
            }
        }
        for (int i = 0; i < currentPara - 500; i++) {
            if (everyWords.get(i) != null) {
                everyWords.remove(i);
                countLoaded--;
            }
        }
        System.gc();
    }

    /**
     * Dialogs are shown only while the activity is running, which avoids showing one on a window
     * that is gone. The last one shown is kept in currentDialog.
     */
    private void showDialog(AlertDialog dialog) {
        if (isActivityRunning) {
            dialog.show();
            currentDialog = dialog;
        }
    }

    /**
     * Appends to sssBuilder and returns the whole builder, so callers must clear it first, or the
     * earlier text is returned again in front of the result. The regex runs on pieces of about
     * 100000 characters, each ending just before the last space at or before that index. With
     * 250000 characters and a space at 99995, pieces are 0–99995, 99995–199995 (or its last
     * space), and so on. A match that would span a cut is never replaced.
     */
    private String replaceAllByChunk(StringBuilder sssBuilder, String result,
                                     String remove, String replace) {
        int pos = 0;

        int end = 100000;

        while (pos < result.length()) {
            int chunkEnd = end;
            if (end < result.length()) {
                while (end > pos && result.charAt(end) != ' ') {
                    end--;
                }
            }

            // no space to cut at inside this chunk: cut at the chunk size instead
            if (end <= pos) {
                end = chunkEnd;
            }

            sssBuilder.append(result.substring(pos,
                    Math.min(end, result.length()))
                    .replaceAll(remove, replace)
            ); //the premise is:
            // that all non-whitespaces are .replaceAll-ed with .replaceAll,
            // that the replacement will not have
            // "synergy effect" on the chunk borders (adhere to 2 regex)

            pos = end;
            end = end + 100000;
        }
        return sssBuilder.toString();
    }

    public void DisplayMemory() { //print to see change
        DecimalFormat dFormat=new DecimalFormat("#.000");
        try {
            Runtime info = Runtime.getRuntime();
            long freeSize = info.freeMemory();
            long totalSize = info.totalMemory();
            // For example, 4 MB free of 16 MB prints "25.000% free".
            double percentage = (double) freeSize * 1.0 / (double) totalSize
                    * 100.0;
            Log.d("Speed Read Project", "Free Memory: " + freeSize + " of " + totalSize + " : " + dFormat.format(percentage)
                    + "% free!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    EasyTracker easyTracker;

    private void trackEvent(String category, String action, String label, Long value) {
        easyTracker.send(MapBuilder
                .createEvent(category,     // Event category (required)
                        action,  // Event action (required)
                        label,   // Event label
                        value)            // Event value
                .build()
        );
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Margins depend on the screen size, so they are recomputed after rotation or resize.
        setAllTextMargin(-1);
    }

    /**
     * Returns the index of the page whose first paragraph is at or before para and whose next page
     * starts after it. offset is only a starting guess and is clamped to a valid page. With
     * mapping [0,10,25] and para 12 the result is 1. With fewer than two pages it is always 0.
     */
    public int findPageFromMap(int para, int offset) {
        int pos;
        if (pageParaMapping.size()<2) {
            pos = 0;
        }else {
            pos = Math.min(offset, pageParaMapping.size() - 2);

            // Fast path for stepping onto the first paragraph of the following page.
            if (pageParaMapping.get(pos + 1) == para) {
                pos++;
            } else {
                // The guess is past para, so scan again from the first page.
                if (pageParaMapping.get(pos) > para) {
                    pos = 0;
                }
                while (pos < pageParaMapping.size() - 1
                        && pageParaMapping.get(pos + 1) <= para) {
                    pos++;
                }
            }
        }
        return pos;
    }

}
