/*
 * Runs a speed-reading screen that shows a text one word at a time, with the word split into a
 * prefix, a highlighted middle character and a suffix, and neighbouring words on either side.
 * Loader tasks turn shared text, files (plain text, HTML, PDF, EPUB, FB2, .mobi-family), web
 * pages, the clipboard or storage-service downloads into the paragraph list, and pageParaMapping
 * holds the index of each page's first paragraph. finishLoading then starts BackgroundProcessTask,
 * which fills everyWords with each paragraph's word list while the caller waits for the current
 * one. Playback is a chain of Runnables on mHandler, and each step lasts LAG_TIME (milliseconds
 * per word, from the WPM bar) scaled by the word's delay in tenths. Waiting jobs on waitHandler
 * move between paragraphs once their words exist. The reading position is kept in the "Paragraph"
 * preferences under keys built from the file name, and in the library database, and each loader
 * restores it.
 */
package elsaro.wolf.speedreading;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import com.dropbox.chooser.android.DbxChooser;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionParser;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.OpenFileActivityBuilder;
import com.google.android.gms.plus.Plus;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.RandomAccessFileOrArray;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import elsaro.wolf.speedreading.library.LibraryDatabase;
import elsaro.wolf.speedreading.mobi.MobiFile;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Spine;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.epub.EpubReader;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main screen activity. It sets up the views and the reading controls, and
 * routes incoming intents to the matching loader tasks.
 */
public class MainActivity extends ActionBarActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Turns a throwable into the thread name followed by its whole printed stack trace; onStart
     * installs it on the analytics exception reporter, so uncaught crashes are reported with every
     * frame.
     */
    public static class AnalyticsExceptionParser implements ExceptionParser {
        @Override
        public String getDescription(String p_thread, Throwable p_throwable) {
            // printStackTrace writes into the StringWriter, so the trace, including any "Caused
            // by" sections, ends up as one string.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            p_throwable.printStackTrace(pw);
            return "Thread: " + p_thread + ", Exception: " + sw.toString();
        }
    }
    /**
     * Request code for the Dropbox chooser; onActivityResult matches it together with RESULT_OK
     * before reading the chosen link's path.
     */
    public static final int DBX_CHOOSER_REQUEST = 100;
    /**
     * Default entries for createNewPattern, one per line. Each entry that the generic word rule
     * would split, such as one with inner dots or a slash, becomes an alternative tried first, so
     * it stays one displayed word. A "*" stands for any run of word characters.
     */
    private static final String DEFAULT_WORDLIST = "A.D.\nal.\na.m.\nB.C.\nca.\ncf.\nC.V.\nDr.\ne.g.\netc.\ni.e.\nMr.\nMrs.\nMs.\nPh.D.\np.m.\nU.S.\nw/o\n*-te";
    /**
     * Key suffixes: each is appended to a file name or address to form that source's preference
     * key, e.g. "book.txt" + PARA gives "book.txtPara". savePreferences writes these keys and the
     * loaders read them back.
     */
    private static final String EMPTY = "Empty";
    private static final String GETPOCKET_API_KEY = "YOUR_POCKET_CONSUMER_KEY";
    /**
     * Preference key holding the file name whose text is stored under "Essay"; loadPreference uses
     * it to find that text's position keys.
     */
    private static final String LAST_LOAD_FILE = "LastLoadFile";
    /**
     * Number of words combine gathers before and after the current word for the two side views.
     */
    private static final int OFFSET = 100;
    private static final String PAGE = "Page";
    private static final String PARA = "Para";
    private static final String POS = "Pos";
    /**
     * Request codes for the Drive file picker and for the connection-resolution screen; both lead
     * back to loadGDriveConnect in onActivityResult.
     */
    private static final int REQUEST_CODE_LOADER = 222;
    private static final int REQUEST_CODE_RESOLUTION = 333;
    private static final String TAG = "Speed Read Project";
    /**
     * Source kinds kept in currentType and in library records; setPageText and setPara pick
     * "page", "section" or "chapter" wording from them. TYPE_LAST (0) is also what getType returns
     * for a name it does not recognise.
     */
    public static final int TYPE_EPUB = 6;
    public static final int TYPE_FB2 = 8;
    public static final int TYPE_HTML = 7;
    public static final int TYPE_KINDLE = 9;
    public static final int TYPE_LAST = 0;
    public static final int TYPE_PASTE = 4;
    public static final int TYPE_PDF = 5;
    public static final int TYPE_SHARE = 3;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_WEB = 1;
    /**
     * Word timing settings, shared statically. Delays are in tenths of one word interval, so 10
     * equals one LAG_TIME; e.g. timeDelayPunc 30 holds a paragraph end for three intervals.
     */
    public static int longWordDelay;
    public static final int longWordLength = 8;
    /**
     * Compiled by createNewPattern from the word list; BackgroundProcessTask.process runs it over
     * a paragraph and each match becomes one displayed word.
     */
    private static Pattern pattern;
    /**
     * Lower-cased word list entries with blank lines removed, as built by createNewPattern.
     */
    public static ArrayList<String> reducedWordList;
    public static int timeDelayBracket;
    public static int timeDelayCapital;
    public static int timeDelayDash;
    public static int timeDelayNumber;
    public static int timeDelayPause;
    public static int timeDelayPunc;
    /**
     * Theme colours by index: 0 background, 1 side words, 2 main text, 3 highlighted middle
     * character. changeBG and setOptionPreference read them in this order.
     */
    private static final int[] DEFAULT_DARK_THEME = {Color.BLACK, 0xff1C1C1C, Color.WHITE,Color.RED};
    static final int[] DEFAULT_LIGHT_THEME = {Color.WHITE,0xffE3E3E3,Color.BLACK,Color.RED};
    private static final int[] DEFAULT_SEPIA_THEME = {0xffF5DEB3,0xffD9C297,0xff704214,Color.RED};
    /**
     * Current BackgroundProcessTask. destroyBPTask cancels it, and unPauseBPT starts a new one
     * whenever it is no longer running.
     */
    private BackgroundProcessTask BPT;
    private TextView WPM;
    /**
     * The WPM bar maps progress p to min((p + 1) * WPM_interval, WPM_Max) words per minute; both
     * values are saved in preferences by setSeekbarMax.
     */
    private int WPM_Max;
    private int WPM_interval;
    private ImageButton backButton;
    int bgColor;
    /**
     * Reader used by LoadFileTask.loadFile. It is a field, so the finally block there can close it
     * after an early return.
     */
    private BufferedReader bufferedReader;
    /**
     * True once currentPara counts from the start of the whole text. While a PDF or EPUB is still
     * loading, paragraph holds one page and currentPara counts from that page's start.
     * savePreferences and calculateTime branch on this.
     */
    private boolean converted;
    /**
     * Number of paragraphs with a word list in everyWords. BackgroundProcessTask stops when it
     * reaches the paragraph count, and cleanUpMemory lowers it when it drops lists.
     */
    private int countLoaded;
    /**
     * Number of paragraphs whose measured time is in tempTimeAccurate; when it equals the
     * paragraph count, the task publishes progress 1 and the measured times replace the estimates.
     */
    private int countTime;
    /**
     * Last dialog shown. onPause dismisses it, and onConnected dismisses it as the Drive
     * connecting dialog.
     */
    private Dialog currentDialog;
    /**
     * Paragraph BackgroundProcessTask is processing; -1 ends its loop.
     */
    private int currentLoad;
    // "0" indexed
    private int currentPage;
    /**
     * Index into paragraph of the paragraph being read.
     */
    private int currentPara;
    /**
     * Index into currentWords of the shown word; -1 means before the first word, so the next
     * playback step, which adds one first, shows word 0.
     */
    private int currentPos;
    /**
     * Word list of currentPara, taken from everyWords.
     */
    private ArrayList<ReadingPauseCalculator> currentWords;
    /**
     * Loader task that owns the screen. Starting a loader cancels the previous one, and the back
     * key cancels it before closing the activity.
     */
    private AsyncTask currentlyRunning;
    /**
     * Item chosen in the jump dialog: a paragraph index, or a page index when the dialog was
     * opened from tVPage.
     */
    private int dialogPara;
    EasyTracker easyTracker;
    /**
     * Word lists by paragraph index. BackgroundProcessTask fills it on a worker thread and the UI
     * thread reads it. A missing key means the paragraph has not been processed. finishLoading
     * clears it, and cleanUpMemory drops far-away entries.
     */
    private Map<Integer,ArrayList<ReadingPauseCalculator>> everyWords;
    private Animation fadeOut;
    private ImageButton ffButton;
    /**
     * Typeface choice as used by changeFont: 0 default sans, 1 serif, 2 monospace.
     */
    private int fontType;
    int fontsize;
    /**
     * Detects horizontal drags on the paused display; GestureListener steps words with them.
     */
    private GestureDetector gdt;
    private HandlePocket hPocket;
    /**
     * Option flags; each setter below also writes its flag to preferences, and setOptionPreference
     * reads them back.
     */
    private boolean haveAutoPause;
    private boolean haveHiding;
    private boolean haveMarker;
    private boolean havePunctuation;
    private boolean haveScrolled;
    private boolean haveTarget;
    private boolean haveTimer;
    /**
     * Selects the side for the timer and counters; setOrientation mirrors the layout when it is
     * false.
     */
    private boolean infoPosOriginal;
    /**
     * Dialogs are only shown while this is true: showDialog and the list dialogs check it, and
     * onPause clears it.
     */
    private boolean isActivityRunning;
    /**
     * True when the display shows the gap after a word (middle empty, current word on the left).
     * It is saved per file so the gap is restored on load.
     */
    private boolean isEmpty;
    /**
     * True while the controls are faded out by startFadeOut; any touch or key then calls
     * stopFadeOut.
     */
    private boolean isHiding;
    private boolean isLandscape;
    /**
     * True when paragraph holds the whole text and pageParaMapping is complete. It is false while
     * PDF or EPUB pages are still arriving, and then page moves go through LoadPageTask.
     */
    private boolean isPageProcessReady;
    boolean isPause;
    private boolean isTotalTimer;
    private int leftoffset;
    private LibraryDatabase libraryOperations;
    private GoogleApiClient mGoogleApiClient;
    private DriveId mGoogleFileDriveId;
    private RelativeLayout mainLayout;
    Menu mainMenu;
    int mainTextColor;
    /**
     * Paragraph the UI needs next. BackgroundProcessTask jumps to it, and process abandons a
     * paragraph when this changes.
     */
    private int needLoad;
    /**
     * Page the UI needs next. The PDF and EPUB readers jump to it after the page they are reading.
     */
    public int needLoadPage;
    /**
     * Set by waitForNewPara; BackgroundProcessTask then shows the needed paragraph itself once
     * processed (publishProgress 0) and clears the flag.
     */
    private boolean needUpdateView;
    private ImageButton nextButton;
    /**
     * Horizontal position of the middle character in percent, in steps of 5 (ORP bar progress *
     * 5), kept separately for landscape and portrait.
     */
    private int orpPosL;
    private int orpPosP;
    /**
     * Index of the first paragraph of each page, always starting with 0 and never empty; its size
     * is totalPages. E.g. [0, 12, 30] means page 1 holds paragraphs 12 to 29.
     */
    private ArrayList<Integer> pageParaMapping;
    private ArrayList<String> paragraph;
    private ImageButton playButton;
    SharedPreferences prefs;
    private ProgressBar progressBar;
    private ImageButton rewButton;
    private int rightoffset;
    /**
     * Elapsed reading time at the current word, in tenths of a word interval times LAG_TIME, that
     * is ten times milliseconds; calculateTime divides by 10000 to get seconds.
     */
    private int runningTime;
    private int screenwidth;
    /**
     * Index into the search hits of the result shown in searchDialog.
     */
    private int searchPos;
    private SeekBar seekBar;
    private SeekBar seekBarORP;
    private String sharedText;
    private int sideTextColor;
    /**
     * Single mode hides the side words by painting them in the background colour, so the layout
     * keeps its place.
     */
    private boolean single;
    private TextView tVL;
    private TextView tVLL;
    private TextView tVM;
    private TextView tVMarkerAbove;
    private TextView tVMarkerBelow;
    private TextView tVPage;
    private TextView tVPara;
    private TextView tVR;
    private TextView tVRR;
    private TextView tVTime;
    private int targetColor;
    /**
     * Measured time of each paragraph from process, -1 until known. Once all are known they are
     * summed into running totals and become timeRemaining.
     */
    private ArrayList<Integer> tempTimeAccurate;
    /**
     * Paragraph lists by page, written by the PDF and EPUB readers on their worker thread and read
     * on the UI thread by the page tasks.
     */
    private Map<Integer,ArrayList<String>> textWithPage;
    /**
     * Running totals of paragraph times in tenths of a word interval: entry i is the time through
     * paragraph i. E.g. paragraphs costing 70 and 90 give [70, 160]. The NoPunc list counts
     * without punctuation pauses.
     */
    private ArrayList<Integer> timeRemaining;
    private ArrayList<Integer> timeRemainingNoPunc;
    private int totalPages;
    /**
     * Time of the whole text in the same units; the last entry of timeRemaining.
     */
    private int totalTime;
    private int totalTimeNoPunc;
    private String wordlist;
    private int currentType = TYPE_LAST;
    /**
     * Milliseconds per word, 60000 / WPM; e.g. 300 WPM gives 200 ms.
     */
    private int LAG_TIME = 200;
    /**
     * Three handlers on the UI thread: mHandler runs playback steps, menuHandler reopens submenus,
     * waitHandler runs Waiting jobs. Keeping them apart lets removeCallbacksAndMessages clear one
     * kind only.
     */
    private Handler mHandler = new Handler();
    private Handler menuHandler = new Handler();
    private Handler waitHandler = new Handler();
    /**
     * Folder under the storage root that FileLoader opens, relative and starting with "/", saved
     * as "SubDir".
     */
    private String currentDirectory = "";
    private String currentFilename = "";
    private String currentTitle = "";
    /**
     * One playback step: it moves to the next word, redraws, and schedules the next step with
     * postAtTime from this step's start, so drawing time does not stretch the interval. A word's
     * wait is LAG_TIME * delay / 10; e.g. LAG_TIME 200 and delay 15 give 300 ms.
     */
    private Runnable runnable = new Runnable() {
        long timeup;
        public void run() {
            timeup = SystemClock.uptimeMillis();
            if(!isPause) {
                currentPos = currentPos + 1;
                updateText();
                updateTime(0);
                if (!endOfText()) {
                    int time = currentWords.get(currentPos).getDelay(havePunctuation);
                    if (!isPause) {
                        // At the paragraph's last word, the step hands over to pause (changePara),
                        // which moves to the next paragraph. With punctuation on, the clock ticks
                        // every two intervals meanwhile; e.g. timeDelayPunc 30 gives 30 / 20 = 1
                        // tick, at 400 ms when LAG_TIME is 200, and the change at 600 ms.
                        if (currentPos == currentWords.size()-1) {
                            if (havePunctuation) {
                                for (int i = 1; i <= timeDelayPunc/20; i++) {
                                    mHandler.postAtTime(time2sec, timeup+LAG_TIME*2*i);
                                }
                                mHandler.postAtTime(pause, timeup+LAG_TIME*timeDelayPunc/10);
                            }
                            else {
                                mHandler.postAtTime(pause, timeup+LAG_TIME);
                            }
                        }
                        else if (havePunctuation && currentWords.get(currentPos).isSentenceEnd()) {
                            mHandler.postAtTime(pause, timeup+LAG_TIME*time/10);
                        }
                        else {
                            mHandler.postAtTime(this, timeup+LAG_TIME*time/10);
                        }
                    }
                }
            }
        }
    };
    /**
     * Posted at paragraph and sentence ends.
     */
    private Runnable pause = new Runnable() {
        public void run() {
            if(!isPause) { //Prevent changePara called multiple times
                changePara(Waiting.PAUSE);
            }
        }
    };
    /**
     * Advances the running time by two word intervals (updateTime(2)) while the paragraph-end
     * pause lasts, so the remaining-time display keeps counting down.
     */
    private Runnable time2sec = new Runnable() {
        public void run() {
            updateTime(2);
        }
    };

    /**
     * Reads the orientation flag before initialize, because setOrientation needs it. The update
     * log is shown once per install of this release, using its own first-start key. Views are
     * built before intentHandling starts a loader that uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "I onCreate!");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = getSharedPreferences("Paragraph", MODE_PRIVATE);
        isLandscape = prefs.getBoolean("IsLandscape",true);
        boolean isFirst = prefs.getBoolean("FirstStart_v3.5",true);
        if(isFirst) {
            updateDialog();
            prefs.edit().putBoolean("FirstStart_v3.5",false).commit();
        }
        // A BackgroundProcessTask still running from an earlier instance reads this flag in its
        // word loop, cancels itself and finishes its own activity; a new task clears the flag in
        // onPreExecute.
        prefs.edit().putBoolean("ForceBPTClose",true).commit();
        libraryOperations= new LibraryDatabase(this);
        // The reading screen is full screen; the action bar stays, and startFadeOut hides it.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Analytics session start, paired with activityStop in onStop.
        easyTracker = EasyTracker.getInstance(this);
        easyTracker.activityStart(this);

        initialize();
        // The window can show dialogs from here on, such as intentHandling's errors.
        isActivityRunning = true;
        intentHandling();
    }
    /**
     * Marks the activity as running, so dialogs are shown again after onPause cleared the flag.
     */
    @Override
    protected void onResume() {
        Log.d(TAG,"I onResume!");
        isActivityRunning = true;
        super.onResume();
    }
    @Override
    protected void onStart() {
        Log.d(TAG,"I onStart!");
        super.onStart();

        // Report uncaught exceptions with their full stack trace
        Thread.UncaughtExceptionHandler myHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (myHandler instanceof ExceptionReporter) {
            ExceptionReporter reporter = (ExceptionReporter) myHandler;
            reporter.setExceptionParser(new AnalyticsExceptionParser());
        }
    }
    /**
     * Routes the launching intent. A text share becomes a web load when it starts with a link,
     * otherwise a plain text load. A view intent is either the Pocket sign-in redirect or a file
     * picked by MIME type. Any other launch reloads the last text. A send of any type other than
     * text/plain starts nothing.
     */
    private void intentHandling() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                String titleText = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                if (sharedText != null) {
                    // stripFlipboardTitle needs a non-null text. A share without EXTRA_TEXT goes to the
                    // error dialog instead.
                    sharedText = stripFlipboardTitle(sharedText,titleText);
                    // Only the start is checked, so shared text beginning with a link is fetched
                    // as a web address in full.
                    if(sharedText.startsWith("http://") || sharedText.startsWith("https://")) {
                        trackEvent("Load", "Intent", "Webpage", null);
                        currentType = TYPE_WEB;
                        LoadWebpageTask loadWebpageTask = new LoadWebpageTask(true);
                        loadWebpageTask.execute(sharedText);
                    } else {
                        trackEvent("Load", "Intent", "Share Text", null);
                        // A shared string starts at the first word; LoadStringTask then clears
                        // LAST_LOAD_FILE, so the next launch reloads the text itself and not a
                        // file.
                        LoadStringTask loadStringTask = new LoadStringTask(sharedText, LoadStringTask.SHARED);
                        loadStringTask.execute();
                    }
                }
                else {
                    showSimpleAlertDialog(getString(R.string.error),getString(R.string.nothing_is_loaded),true);
                }
            }
        }
        else if(Intent.ACTION_VIEW.equals(action)) {
            String filePath = null;
            Uri data = intent.getData();
            // The scheme and host match the redirect_uri that HandlePocket sends when sign-in
            // starts. This branch trades the saved request token for an access token, then reloads
            // the last text.
            if (data != null && data.getScheme().equals("pocketapp27487") && "authorizationFinished".equals(data.getEncodedAuthority())) {
                hPocket = new HandlePocket();
                hPocket.intentHandling();
                LoadStringTask loadStringTask = new LoadStringTask(null, LoadStringTask.LAST);
                loadStringTask.execute();
            } else {
                // A null intent data or an unparsable URI ends up in the catch below, and filePath
                // stays null: the error shows and no loader starts.
                try {
                    // Rebuilding a URL from scheme, host and path drops any query or fragment, and
                    // removing "file:" leaves the local path for the loaders below.
                    URL url = new URL(data.getScheme(), data.getHost(), data.getPath());
                    filePath = url.toString().replace("file:", "");
                } catch (Exception e) {
                }
                // Without a path no loader starts. The loader is chosen by MIME type, not by
                // extension. Types not listed here start no task.
                if (filePath == null) {
                    showSimpleAlertDialog(getString(R.string.error), getString(R.string.nothing_is_loaded), true);
                } else if ("text/plain".equals(type)) {
                    trackEvent("Load", "From File", "Text", null);
                    LoadFileTask loadFileTask = new LoadFileTask(new File(filePath));
                    loadFileTask.execute();
                } else if ("text/html".equals(type)) {
                    // The type is set before loading, because LoadWebpageTask with fromWeb false
                    // covers both local HTML and pages, and onPostExecute sets it again.
                    currentType = TYPE_HTML;
                    LoadWebpageTask loadWebpageTask = new LoadWebpageTask(false);
                    loadWebpageTask.execute(new File(filePath).getAbsolutePath());
                } else if ("application/pdf".equals(type)) {
                    trackEvent("Load", "From File", "PDF", null);
                    LoadPDFTask loadPDFTask = new LoadPDFTask(new File(filePath));
                    loadPDFTask.execute();
                } else if ("application/epub+zip".equals(type)) {
                    trackEvent("Load", "From File", "ePub", null);
                    LoadEPUBTask loadEPUBTask = new LoadEPUBTask(new File(filePath));
                    loadEPUBTask.execute();
                } else if ("application/fb2.zip".equals(type) || "application/fb2".equals(type)) {
                    trackEvent("Load", "From File", "FB2", null);
                    LoadFB2Task loadFB2Task = new LoadFB2Task(new File(filePath));
                    loadFB2Task.execute();
                }
            }
        } else {
            LoadStringTask loadStringTask = new LoadStringTask(null, LoadStringTask.LAST);
            loadStringTask.execute();
        }
    }
    /**
     * Returns res unchanged unless a subject was given, res has the shape title line, blank line,
     * link, and the subject contains the title line without its last character. E.g.
     * "Title\n\nlink": pos is 5, "Titl" is checked, and the text after the blank line is returned.
     */
    private String stripFlipboardTitle(String res, String s) {
        //a share from flipboard is a title line, a blank line, then the link; keep only the link
        if (s != null) {
            if (!res.matches("[^\\n]+\\n\\n(http://|https://)[^\\n]*")) {
                return res;
            }
            else {
                int pos = res.indexOf("\n");
                if (s.contains(res.substring(0,pos-1))) {
                    return res.substring(pos+2);
                }
            }
        }
        return res;
    }
    /**
     * Rebuilds the last text from "Essay", or from the default text resource when none is saved;
     * splitting on runs of newlines drops blank lines. extractPage removes the page markers, and
     * the saved paragraph, which counts from its page's start, is added to that page's first
     * index. finishLoading later clamps a paragraph beyond the end.
     */
    private void loadPreference() {
        paragraph = new ArrayList<String>(Arrays.asList(prefs.getString("Essay",
                getResources().getString(R.string.default_text)).split("\\n+")));
        extractPage();
        currentFilename = prefs.getString(LAST_LOAD_FILE, "");
        currentPage = prefs.getInt(currentFilename+PAGE, 0);
        // A saved page beyond the rebuilt mapping, e.g. after the stored text changed, falls back
        // to the first page.
        if (currentPage >= pageParaMapping.size() || currentPage < 0) {
            currentPage = 0;
        }
        int paraInPage = prefs.getInt(currentFilename+PARA, 0);
        currentPara = pageParaMapping.get(currentPage) + paraInPage;
        currentPos = prefs.getInt(currentFilename+POS, 0);
        isEmpty = prefs.getBoolean(currentFilename+EMPTY, false);
        currentType = getType(currentFilename);
    }
    /**
     * Infers the source kind from a name, ignoring case: "Book.FB2.ZIP" gives TYPE_FB2, and a name
     * starting with "http" gives TYPE_WEB only when no known extension matched first, so an
     * address ending ".html" gives TYPE_HTML. An empty or unknown name gives TYPE_LAST.
     */
    private int getType(String filename) {
        String s = filename.toLowerCase(Locale.US);
        if (s.endsWith(".txt")) {
            return TYPE_TEXT;
        }
        else if (s.endsWith(".pdf")) {
            return TYPE_PDF;
        }
        else if (s.endsWith(".epub")) {
            return TYPE_EPUB;
        }
        else if (s.endsWith(".htm") || s.endsWith(".html")) {
            return TYPE_HTML;
        }
        else if (s.endsWith(".fb2") || s.endsWith(".fb2.zip")) {
            return TYPE_FB2;
        }
        else if (s.endsWith(".azw") || s.endsWith(".mobi") || s.endsWith(".azw3") || s.endsWith(".prc")) {
            return TYPE_KINDLE;
        }
        else if (s.startsWith("http")) {
            return TYPE_WEB;
        }
        return TYPE_LAST;
    }
    /**
     * Finds the views, applies saved options, and wires the seek bars and touch handling. Playback
     * controls stay disabled until a text is loaded (finishLoadingUI and UpdateParagraph enable
     * them). Any old background task is cancelled first, and the page state is reset to one page
     * starting at paragraph 0.
     */
    private void initialize() {
        destroyBPTask();
        isPause = true;
        tVL = (TextView) findViewById(R.id.Left);
        tVM = (TextView) findViewById(R.id.Middle);
        tVR = (TextView) findViewById(R.id.Right);
        tVLL = (TextView) findViewById(R.id.LeftLeft);
        tVRR = (TextView) findViewById(R.id.RightRight);
        tVPara = (TextView) findViewById(R.id.Para);
        tVPage = (TextView) findViewById(R.id.Page);
        tVTime = (TextView) findViewById(R.id.time);
        WPM = (TextView) findViewById(R.id.WPM);
        tVMarkerBelow = (TextView) findViewById(R.id.markerbelow);
        tVMarkerAbove = (TextView) findViewById(R.id.markerabove);
        tVPage.setVisibility(View.GONE);
        // Temporary speed; setOptionsProperties replaces it with the value derived from the WPM
        // bar.
        LAG_TIME = 120;
        // Options are read before setOrientation, which depends on infoPosOriginal and haveMarker.
        setOptionPreference();
        setOrientation(isLandscape);
        playButton = (ImageButton) findViewById(R.id.play);
        rewButton = (ImageButton) findViewById(R.id.rew);
        backButton = (ImageButton) findViewById(R.id.back);
        nextButton = (ImageButton) findViewById(R.id.next);
        ffButton = (ImageButton) findViewById(R.id.ff);
        mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        playButton.setEnabled(false);
        rewButton.setEnabled(false);
        backButton.setEnabled(false);
        nextButton.setEnabled(false);
        ffButton.setEnabled(false);
        mainLayout.setClickable(false);
        tVM.setEnabled(false);
        tVL.setEnabled(false);
        tVR.setEnabled(false);
        tVLL.setEnabled(false);
        tVRR.setEnabled(false);
        tVPara.setEnabled(false);
        tVTime.setEnabled(false);
        // One-second fade to invisible that stays applied (fillAfter), so faded controls remain
        // hidden until stopFadeOut clears the animation.
        fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(1000);
        fadeOut.setFillAfter(true);
        isHiding = false;
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        seekBar = (SeekBar) findViewById(R.id.seekBar1);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The bar's progress is saved, not the WPM value; the analytics value 60000 /
                // LAG_TIME is the WPM itself.
                prefs.edit().putInt("WPM", seekBar.getProgress()).commit();
                trackEvent("MainScreen", "Navigations", "WPM Bar", (long) (60000/LAG_TIME));
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
                // With auto pause, grabbing the speed bar pauses playback.
                if (haveAutoPause) {
                    changePause(true);
                }
            }
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // realWPM = (X) * WPM_interval <= WPM_Max;
                int realWPM = Math.min((progress + 1) * WPM_interval, WPM_Max);
                WPM.setText(""+realWPM);
                LAG_TIME = 60000 / realWPM;
                // The timer is only refreshed once a text is loaded, which is when play is
                // enabled.
                if (playButton.isEnabled()) {
                    updateTime(0);
                }
            }
        });
        // Hidden until setORPPosDialog shows it; moving it shifts the word layout live through
        // setAllTextMargin.
        seekBarORP = (SeekBar) findViewById(R.id.seekBarORP);
        seekBarORP.setVisibility(View.GONE);
        seekBarORP.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setAllTextMargin(progress);
            }
        });
        gdt = new GestureDetector(this, new GestureListener());
        // While the controls are hidden, a touch restores them and is consumed. While paused,
        // touches feed the gesture detector. An ACTION_UP ending a drag on the background is
        // consumed, so the drag does not also count as a tap. During playback the listener returns
        // false and the views' click handlers run.
        View.OnTouchListener isHidingListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (isHiding) {
                    stopFadeOut();
                    return true;
                }
                else if (isPause) {
                    boolean bool = gdt.onTouchEvent(event);
                    // On the word views the flag is cleared after every event, so a drag there
                    // does not swallow the following tap; only drags on the background do.
                    if (v != mainLayout) {
                        haveScrolled = false;
                    }
                    if ((event.getAction() == MotionEvent.ACTION_UP) && haveScrolled) {
                        haveScrolled = false;
                        buttonState();
                        return true;
                    }
                    return bool;
                }
                return false;
            }
        };
        // This runs after the WPM bar's listener is attached: setOptionsProperties sets the bar's
        // progress and then reads the WPM text that the listener writes.
        setOptionsProperties();
        View[] allText = {tVL,tVLL,tVM,tVR,tVRR,mainLayout};
        for (View v: allText) {
            v.setOnTouchListener(isHidingListener);
        }
        currentFilename = "";
        // Fresh word cache and a one-page mapping, so page lookups work before any text is loaded.
        everyWords = new HashMap<Integer,ArrayList<ReadingPauseCalculator>>();
        pageParaMapping = new ArrayList<Integer>();
        pageParaMapping.add(0);
    }

	/**
	 * Touches no view consumed: they restore hidden controls and, while the position bar is shown,
	 * confirm the new position; setORPPosDialog tells the user to tap anywhere.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isHiding) {
			stopFadeOut();

		}
		if (seekBarORP.getVisibility() == View.VISIBLE) {
			confirmORPPos(true); // false doesn't set new value
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Confirms/Cancels the ORP Position determined by the user
	 * 
	 * @param confirm
	 *            If true, updates the orp position. Else, it doesn't
	 */
	private void confirmORPPos(boolean confirm) {
		// These are the controls setORPPosDialog made unclickable; they become clickable again
		// whether the position is kept or discarded.
		View[] allView = { tVPara, tVPage, playButton, nextButton, ffButton,
				backButton, rewButton, progressBar, seekBar, WPM, // Button
				findViewById(R.id.textView1), tVTime };
		View[] allText = { tVL, tVLL, tVM, tVR, tVRR };
		for (View i : allView) {
			i.setClickable(true);
		}
		seekBar.setEnabled(true);
		for (View i : allText) {
			i.setClickable(true);
		}
		mainLayout.setClickable(true);
		if (confirm) {
			if (isLandscape) {
				// Stored in percent: progress 12 saves 60.
				orpPosL = seekBarORP.getProgress() * 5;
				prefs.edit().putInt("ORPPosL", orpPosL).commit();
			} else {
				orpPosP = seekBarORP.getProgress() * 5;
				prefs.edit().putInt("ORPPosP", orpPosP).commit();
			}
		} else {
			// Cancelling puts the layout back at the stored position, undoing the live preview.
			setAllTextMargin(-1);
		}
		seekBarORP.setVisibility(View.GONE);
	}

	/**
	 * cancel(true) also interrupts the worker; the task's loops check isCancelled and stop.
	 */
	private void destroyBPTask() {
		if (BPT != null) {
			BPT.cancel(true);
		}
	}

	/**
	 * Shifts the word layout with negative margins so that the middle column sits at progress * 5
	 * percent of the width; the two margins add up to about minus the screen width. E.g. width
	 * 1000 and progress 6 (30 %) give margins -700 and -300. A progress of -1 means the stored
	 * position for the current orientation.
	 */
	private void setAllTextMargin(int progress) {
		screenwidth = getScreenWidth();
		if (progress == -1) {
			if (isLandscape) {
				progress = orpPosL / 5;
			} else {
				progress = orpPosP / 5;
			}
		}
		RelativeLayout allText = (RelativeLayout) findViewById(R.id.AllTheTextLayout);
		RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) allText.getLayoutParams();
		lParams.setMargins((int) (-screenwidth * (1 - progress * .05)), 0,
				(int) (-screenwidth * (progress * .05)), 0);
		allText.setLayoutParams(lParams);
	}

	/**
	 * Applies fontsize to the five word views; the markers get a fifth of it, e.g. 50 gives 10.
	 * setHaveMarker runs again to recompute the marker padding, which depends on the new text
	 * height.
	 */
	void updateFont() {
		tVL.setTextSize(fontsize);
		tVM.setTextSize(fontsize);
		tVR.setTextSize(fontsize);

		tVLL.setTextSize(fontsize);
		tVRR.setTextSize(fontsize);

		tVMarkerAbove.setTextSize(fontsize / 5);
		tVMarkerBelow.setTextSize(fontsize / 5);

		setHaveMarker(haveMarker);

		prefs.edit().putInt("FontSize", fontsize).commit();

	}

	/**
	 * Largest bar progress so that the top step reaches WPM_Max: e.g. (1000 - 1) / 50 = 19, and
	 * progress 19 gives min(20 * 50, 1000) = 1000.
	 */
	private int seekbarMaxInt() {
		return (WPM_Max - 1) / WPM_interval; // Normalize to max
	}

	/**
	 * Pushes the loaded option values into the views, then derives LAG_TIME from the WPM text that
	 * setProgress produced.
	 */
	private void setOptionsProperties() {

		updateFont();
		setColors();
		changeFont(fontType);
		setHaveTarget(haveTarget);
		setHaveTimer(haveTimer);

		// Set the WPM
		seekBar.setMax(seekbarMaxInt());

		// Without a saved value the bar starts in the middle, e.g. 19 / 2 = 9, which is 500 WPM.
		seekBar.setProgress(prefs.getInt("WPM", seekbarMaxInt() / 2));
		// Set the delayTime for the seekbar

		LAG_TIME = 60000 / Integer.valueOf(WPM.getText().toString());
		// 60000 (ms) = 1 (min)
		setAllTextMargin(-1);
	}

	/**
	 * Loads every reading option from preferences into fields, with the defaults below, and
	 * compiles the word pattern. ColorPref 1, 2 and 3 pick the built-in themes; any other value
	 * uses the saved custom colours.
	 */
	private void setOptionPreference() {
		currentDirectory = prefs.getString("SubDir", "");
		single = prefs.getBoolean("Single", false);
		haveTimer = prefs.getBoolean("HaveTimer", true);
		havePunctuation = prefs.getBoolean("HavePunctuation", true);
		haveTarget = prefs.getBoolean("HaveTarget", true);
		haveAutoPause = prefs.getBoolean("HaveAutoPause", true);
		haveHiding = prefs.getBoolean("HaveHiding", false);

		haveMarker = prefs.getBoolean("HaveMarker", false);
		infoPosOriginal = prefs.getBoolean("InfoPos", true);

		WPM_Max = prefs.getInt("WPM_Max", 1000);
		// The default interval is 50 but never more than the maximum.
		WPM_interval = prefs.getInt("WPM_interval",
				Math.min(WPM_Max, (int) (1000 * .05)));

		timeDelayCapital = prefs.getInt("timeDelayCapital", 20);
		timeDelayNumber = prefs.getInt("timeDelayNumber", 20);

		timeDelayBracket = prefs.getInt("timeDelayBracket", 20);
		timeDelayDash = prefs.getInt("timeDelayDash", 30);
		timeDelayPunc = prefs.getInt("timeDelayPunc", 30);
		timeDelayPause = prefs.getInt("timeDelayPause", 40);
		longWordDelay = prefs.getInt("longwordDelay", 0);

		wordlist = prefs.getString("WordList", DEFAULT_WORDLIST);
		isTotalTimer = prefs.getBoolean("isTotalTimer", true);

		orpPosL = prefs.getInt("ORPPosL", 50);
		orpPosP = prefs.getInt("ORPPosP", 50);
		// createNewPattern also writes the normalised list back to preferences.
		createNewPattern(wordlist);
		switch (prefs.getInt("ColorPref", 1)) {
		case 1:
			bgColor = DEFAULT_LIGHT_THEME[0];
			sideTextColor = DEFAULT_LIGHT_THEME[1];
			mainTextColor = DEFAULT_LIGHT_THEME[2];
			targetColor = DEFAULT_LIGHT_THEME[3];
			break;
		case 2:
			bgColor = DEFAULT_DARK_THEME[0];
			sideTextColor = DEFAULT_DARK_THEME[1];
			mainTextColor = DEFAULT_DARK_THEME[2];
			targetColor = DEFAULT_DARK_THEME[3];
			break;
		case 3:
			bgColor = DEFAULT_SEPIA_THEME[0];
			sideTextColor = DEFAULT_SEPIA_THEME[1];
			mainTextColor = DEFAULT_SEPIA_THEME[2];
			targetColor = DEFAULT_SEPIA_THEME[3];
			break;
		default:
			bgColor = prefs.getInt("bgColor", DEFAULT_LIGHT_THEME[0]);
			sideTextColor = prefs.getInt("sideTextColor",
					DEFAULT_LIGHT_THEME[1]);
			mainTextColor = prefs
					.getInt("mainTextColor", DEFAULT_LIGHT_THEME[2]);
			targetColor = prefs.getInt("targetColor", DEFAULT_LIGHT_THEME[3]);
			break;
		}

		fontsize = prefs.getInt("FontSize", 50);
		fontType = prefs.getInt("FontType", 0);
	}

	/**
	 * Builds the action bar. Search submits open searchDialog. Check marks mirror the option flags
	 * and the theme in ColorPref. The library item gets a custom button: a tap opens the library
	 * and a long press adds a named bookmark.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		mainMenu = menu;

		final MenuItem searchItem = menu.findItem(R.id.search);
		SearchView searchView = (SearchView) MenuItemCompat
				.getActionView(searchItem);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String searchTerm) {
				searchDialog(searchTerm);
				MenuItemCompat.collapseActionView(searchItem);
				return false;
			}
		});
		if (single) {
			menu.findItem(R.id.SingleMode).setIcon(R.drawable.ic_action_single);
		} else {
			menu.findItem(R.id.SingleMode).setIcon(
					R.drawable.ic_action_notsingle);
		}
		menu.findItem(R.id.optionSetTimer).setChecked(haveTimer);
		menu.findItem(R.id.optionSetPause).setChecked(havePunctuation);
		menu.findItem(R.id.optionSetORP).setChecked(haveTarget);
		menu.findItem(R.id.optionAutoPause).setChecked(haveAutoPause);
		menu.findItem(R.id.optionHideControls).setChecked(haveHiding);
		menu.findItem(R.id.optionMarker).setChecked(haveMarker);
		switch (prefs.getInt("ColorPref", 1)) {
		case 1:
			menu.findItem(R.id.themeLight).setChecked(true);
			break;
		case 2:
			menu.findItem(R.id.themeDark).setChecked(true);
			break;
		case 3:
			menu.findItem(R.id.themeSepia)
					.setChecked(true);
			break;
		case 4:
			menu.findItem(R.id.themeCustomize).setChecked(true);
			break;
		}

		ImageButton bookmarkView = new ImageButton(this);
		bookmarkView.setImageResource(R.drawable.ic_bookmark);

		bookmarkView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				addBookmarkDialog();
				return true;
			}

		});

		// get the background used for action items
		TypedArray ta = obtainStyledAttributes(new int[] {
				R.attr.selectableItemBackground, R.attr.itemPadding, });
		Drawable drawableFromTheme = ta.getDrawable(0);
		int padding = getResources().getDimensionPixelSize(
				R.dimen.abc_action_bar_icon_vertical_padding);

		// recycle the typed array, so it can be reused
		ta.recycle();

		bookmarkView.setBackground(drawableFromTheme);
		bookmarkView.setPadding(padding * 2, padding, padding * 2, padding);

		bookmarkView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openLibrary();
				trackEvent("Menu", "Main", "Library", null);
			}
		});
		MenuItemCompat.setActionView(menu.findItem(R.id.Library), bookmarkView);

		// The Google logout item shows only after onConnected has recorded a login.
		if (!prefs.getBoolean("GoogleLogin", false)) {
			MenuItem logoutMenuItem = menu
					.findItem(R.id.menuLogoutGoogle);
			logoutMenuItem.setVisible(false);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Asks user for a bookmark name to create a bookmark.
	 */
	protected void addBookmarkDialog() {
		// Library records are keyed by file name, so text without one (pasted or shared) cannot be
		// bookmarked.
		if (currentFilename.equals("")) {
			showSimpleAlertDialog("Bookmark Failed",
					"Please save as text before bookmarking", false);
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Enter Bookmark Name:");

			final EditText input = new EditText(this);
			input.setText("Bookmark");
			input.requestFocus();
			input.selectAll();
			alert.setView(input);
			// An empty handler is needed to create the button; it is replaced below once the
			// dialog is shown.
			alert.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					});

			alert.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Canceled.
						}
					});

			final AlertDialog dialog = alert.create();
			dialog.show();
			currentDialog = dialog;
			// replaces the default handler so the dialog stays open on an empty name
			Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					String tempString = input.getText().toString();
					if (tempString.equals("")) {
						Toast.makeText(getBaseContext(), "Invalid Name",
								Toast.LENGTH_SHORT).show();
						input.requestFocus();
					} else {

						// With a name, savePreferences stores only a bookmark record and leaves
						// the position preferences alone.
						savePreferences(tempString);
						if (dialog.isShowing()) {

							dialog.dismiss();
						}
					}
				}
			});

		}
	}

	// Reopens a submenu after one of its items was selected
	private class keepPopUp implements Runnable {
		private int id;

		keepPopUp(int input) {
			id = input;
		}

		@Override
		public void run() {
			// Reopens the submenu with this id. It is posted through menuHandler, so it runs after
			// the menu has closed.
			mainMenu.performIdentifierAction(id, 0);
		}
	}

	/**
	 * Every menu action first pauses reading and confirms a pending position adjustment. Single
	 * mode is excluded from restoring hidden controls, so it can be toggled while they are hidden.
	 * Loader items call savePreferences first, so the current text's place is kept before another
	 * replaces it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (isHiding && item.getItemId() != R.id.SingleMode)
			stopFadeOut();
		changePause(true); // pause the reading when edit
		if (seekBarORP.getVisibility() == View.VISIBLE)
			confirmORPPos(true);

		switch (item.getItemId()) {
		// search button
		case R.id.search:
			trackEvent("Menu", "Main", "Search", null);
			break;
		// single mode or show file
		case R.id.SingleMode:
			single = !single;
			if (!single)
				item.setIcon(R.drawable.ic_action_notsingle);
			else
				item.setIcon(R.drawable.ic_action_single);
			changeSingle();
			trackEvent("Menu", "Main", "Single", null);
			break;
		// Library Browser
		case R.id.Library:
			// The current position is saved before the library opens, so its list shows the latest
			// place.
			savePreferences();
			openLibrary();
			trackEvent("Menu", "Main", "Library", null);
			break;
		// Load text from file
		case R.id.menuLoadText:
			savePreferences();
			SaveLoadFile(true);
			trackEvent("Menu", "Main", "Load Text", null);
			break;
		// Paste text
		case R.id.menuPasteText:
			savePreferences();
			pasteText();
			trackEvent("Menu", "Main", "Paste Text", null);
			break;
		// Save text to file
		case R.id.menuSaveText:
			// Saving writes the current text and needs no position save first; SaveTextTask saves
			// the record after writing.
			SaveLoadFile(false);
			trackEvent("Menu", "Main", "Save Text", null);
			break;
		// Load text from Kindle App
		case R.id.menuKindle:
			savePreferences();
			loadKindleApp();
			trackEvent("Menu", "Main", "Load Kindle", null);
			break;
		// Load text from Dropbox
		case R.id.menuDropbox:
			savePreferences();
			loadDropboxChooser();
			trackEvent("Menu", "Main", "Load Dropbox", null);
			break;
		// Load text from Pocket App
		case R.id.menuPocket:
			savePreferences();
			loadPocketApp();
			trackEvent("Menu", "Main", "Load Pocket", null);
			break;
		// Load text from Google Drive
		case R.id.menuGDrive:
			savePreferences();
			loadGDriveConnect();
			trackEvent("Menu", "Main", "Load GDrive", null);
			break;
		// Logout Google Drive
		case R.id.menuLogoutGoogle:
			// The flag makes onConnected clear the default Google account and disconnect, not open
			// the picker.
			prefs.edit().putBoolean("GoogleLogout", true).commit();
			loadGDriveConnect();
			break;
		// Theme Light
		case R.id.themeLight:
			// ColorPref is written before changeBG, so changeBG does not store the theme as custom
			// colours.
			prefs.edit().putInt("ColorPref", 1).commit();
			changeBG(DEFAULT_LIGHT_THEME);
			menuHandler.post(new keepPopUp(R.id.menuTheme));
			item.setChecked(true);
			trackEvent("Menu", "Theme", "Light", null);
			break;
		// Theme Dark
		case R.id.themeDark:
			prefs.edit().putInt("ColorPref", 2).commit();
			changeBG(DEFAULT_DARK_THEME);
			menuHandler.post(new keepPopUp(R.id.menuTheme));
			item.setChecked(true);
			trackEvent("Menu", "Theme", "Dark", null);
			break;
		// Theme Sepia
		case R.id.themeSepia:
			prefs.edit().putInt("ColorPref", 3).commit();
			changeBG(DEFAULT_SEPIA_THEME);
			menuHandler.post(new keepPopUp(R.id.menuTheme));
			item.setChecked(true);
			trackEvent("Menu", "Theme", "Sepia", null);
			break;
		// Theme Customize
		case R.id.themeCustomize:
			ChangeColorDialog();
			trackEvent("Menu", "Theme", "Custom Color", null);
			break;
		// Set Orientation Landscape or Portrait
		case R.id.optionSetOrientation:
			trackEvent("Menu", "Option", "Set Orientation", isLandscape ? 0L
					: 1L);
			setOrientation(!isLandscape ? true : false);
			break;
		// Option Hide Controls
		case R.id.optionHideControls:
			menuHandler.post(new keepPopUp(R.id.menuDisplayOptions));
			// Checkable menu items do not toggle themselves, so each option flips its own check
			// mark and passes the new state on.
			item.setChecked(!item.isChecked() ? true : false);
			setHideControls(item.isChecked());
			trackEvent("Menu", "Option", "Hide Controls", null);
			break;
		// Option Set Timer
		case R.id.optionSetTimer:
			menuHandler.post(new keepPopUp(R.id.menuDisplayOptions));
			item.setChecked(!item.isChecked() ? true : false);
			setHaveTimer(item.isChecked());
			trackEvent("Menu", "Option", "Set Timer", null);
			break;
		// Option Marker
		case R.id.optionMarker:
			menuHandler.post(new keepPopUp(R.id.menuDisplayOptions));
			item.setChecked(!item.isChecked() ? true : false);
			setHaveMarker(item.isChecked());
			trackEvent("Menu", "Option", "Set Marker", null);
			break;
		// Option Set Target
		case R.id.optionSetORP:
			menuHandler.post(new keepPopUp(R.id.menuDisplayOptions));
			item.setChecked(!item.isChecked() ? true : false);
			setHaveTarget(item.isChecked());
			trackEvent("Menu", "Option", "Set ORP", null);
			break;
		// Option Set ORP Position
		case R.id.optionSetORPPos:
			setORPPosDialog();
			trackEvent("Menu", "Option", "Set ORP Pos", null);
			break;
		// Option Set Font
		case R.id.optionSetFont:
			setFontDialog();
			trackEvent("Menu", "Option", "Set Font", null);
			break;
		// Option Change Font
		case R.id.optionChangeFont:
			changeFontDialog();
			trackEvent("Menu", "Option", "Change Font", null);
			break;
		// Option Set Info Position
		case R.id.optionInfoPos:
			menuHandler.post(new keepPopUp(R.id.menuDisplayOptions));
			setInfoPos();
			trackEvent("Menu", "Option", "Set Info Pos", null);
			break;
		// Option Set Punctuation Pause
		case R.id.optionSetPause:
			menuHandler.post(new keepPopUp(R.id.menuControlOptions));
			item.setChecked(!item.isChecked() ? true : false);
			setHavePunctuation(item.isChecked());
			trackEvent("Menu", "Option", "Set Pause", null);
			break;
		// Option Auto Pause
		case R.id.optionAutoPause:
			menuHandler.post(new keepPopUp(R.id.menuControlOptions));
			item.setChecked(!item.isChecked() ? true : false);
			setHaveAutoPause(item.isChecked());
			trackEvent("Menu", "Option", "Set AutoPause", null);
			break;
		// Option Delay
		case R.id.optionSetDelay:
			setDelayDialog();
			trackEvent("Menu", "Option", "Set Delay", null);
			break;
		// Option Word List
		case R.id.optionWordlist:
			wordListDialog();
			trackEvent("Menu", "Option", "Word List", null);
			break;
		// Option Set Max WPM
		case R.id.optionSetMax:
			setWPMMaxDialog();
			trackEvent("Menu", "Option", "Set MAX", null);
			break;
		// Option Set Interval WPM
		case R.id.optionSetInterval:
			setWPMIntervalDialog();
			trackEvent("Menu", "Option", "Set Gap", null);
			break;
		// Option Save Settings
		case R.id.optionSaveSetting:
			saveSettingDialog();
			trackEvent("Menu", "Option", "Save Setting", null);
			break;
		// Option Load Settings
		case R.id.optionLoadSetting:
			loadSettingDialog();
			trackEvent("Menu", "Option", "Load Setting", null);
			break;
		// Option Reset Settings
		case R.id.optionReset:
			setResetOptionDialog();
			trackEvent("Menu", "Option", "Reset", null);
			break;
		// Rate the App
		case R.id.fbRate:
			launchPlayStore(getPackageName());
			trackEvent("Menu", "Feedback", "Rate", null);
			break;
		// Send feedback email
		case R.id.fbSend:
			Intent emailIntent = new Intent(
					android.content.Intent.ACTION_SENDTO);
			emailIntent.setData(Uri.fromParts("mailto",
					"feedback@speedreader.example", null));
			emailIntent.putExtra(Intent.EXTRA_SUBJECT,
					"[Feedback] Speed Reader v3.5");
			startActivity(Intent.createChooser(emailIntent,
					getString(R.string.send_feedback)));

			trackEvent("Menu", "Feedback", "Email", null);
			break;
		// Tell Friends check our app
		case R.id.fbTell:
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.check_out)
					+ "\nhttp://play.google.com/store/apps/details?id="
					+ getPackageName());
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent,
					getString(R.string.tell_your_friend)));
			trackEvent("Menu", "Feedback", "Tell", null);
			break;
		// About
		case R.id.fbAbout:
			aboutDialog();
			trackEvent("Menu", "Feedback", "About", null);
			break;
		// Help menu
		case R.id.menuHelp:
			helpDialog();
			trackEvent("Menu", "Main", "Help", null);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Explains how to place the middle column. After OK, every control is made unclickable, so a
	 * tap reaches onTouchEvent and confirms. The position bar is then shown at the stored value,
	 * and a word is drawn (isEmpty cleared) to align against.
	 */
	private void setORPPosDialog() {
		// Dialog explaining how to adjust the ORP position
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Adjust ORP Position")
				.setMessage(
						"Drag the red seekbar to adjust position.\nClick anywhere to confirm.\nPress the back button to cancel.")
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						View[] allView = { tVPara, tVPage, playButton,
								nextButton, ffButton, backButton, rewButton,
								progressBar, seekBar, WPM,
								findViewById(R.id.textView1), tVTime };
						View[] allText = { tVL, tVLL, tVM, tVR, tVRR };
						for (View v : allView)
							v.setClickable(false);
						seekBar.setEnabled(false);
						for (View v : allText)
							v.setClickable(false);
						mainLayout.setClickable(false);
						if (isLandscape)
							seekBarORP.setProgress(orpPosL / 5);
						else
							seekBarORP.setProgress(orpPosP / 5);
						seekBarORP.setVisibility(View.VISIBLE);
						isEmpty = false;
						updateText();
					}
				});
		AlertDialog dialog = alert.create();
		showDialog(dialog);
	}

	/**
	 * Request code 1 is matched in onActivityResult, which reads the chosen path from the "result"
	 * extra.
	 */
	void openLibrary() {
		Intent intent = new Intent(this, elsaro.wolf.speedreading.library.Library.class);
		startActivityForResult(intent, 1);
	}

	/**
	 * The result checks are independent. A Dropbox pick and a library pick both go to
	 * loadFileFromPath. A resolved connection or a picked Drive file reconnects Drive.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Respond to Dropbox chooser result
		if (requestCode == DBX_CHOOSER_REQUEST && resultCode == Activity.RESULT_OK) {
			DbxChooser.Result result = new DbxChooser.Result(data);

			String path = result.getLink().getPath();
			loadFileFromPath(path);
		}

		// Respond to Google Drive chooser or connect result
		if (requestCode == REQUEST_CODE_RESOLUTION && resultCode == Activity.RESULT_OK) {
			// Coming from Connect
			loadGDriveConnect();
		}
		if (requestCode == REQUEST_CODE_LOADER && resultCode == Activity.RESULT_OK) {
			// Coming from Picker
			loadGDriveConnect();
			// connect only reports later through onConnected, so the id stored here is in place
			// when onConnected decides between the picker and loading this file.
			mGoogleFileDriveId = data
					.getParcelableExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID);
		}

		// Respond to Library browser chooser result
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			String path = data.getStringExtra("result");
			loadFileFromPath(path);
		}
	}

	/**
	 * Mirrors the side of the timer and counters, then lays them out again.
	 */
	private void setInfoPos() {
		infoPosOriginal = !infoPosOriginal;
		prefs.edit().putBoolean("InfoPos", infoPosOriginal).commit();
		setOrientation(isLandscape);
	}

	/**
	 * Starts the loader for a path by its extension, with case counted. Addresses go to the web
	 * loader. A Dropbox-app path that no longer exists reopens the chooser. Anything unknown shows
	 * an error.
	 */
	private void loadFileFromPath(String path) {
		if (path.startsWith("http://") || path.startsWith("https://"))
			new LoadWebpageTask(true).execute(new String[] { path });
		else {
			File mFile = new File(path);
			if (path.contains("com.dropbox.android") && !mFile.exists())
				loadDropboxChooser();
			else if (path.endsWith(".txt"))
				new LoadFileTask(mFile).execute();
			else if (path.endsWith(".htm") || path.endsWith(".html"))
				new LoadWebpageTask(false).execute(new String[] { path });
			else if (path.endsWith(".pdf"))
				new LoadPDFTask(mFile).execute();
			else if (path.endsWith(".epub"))
				new LoadEPUBTask(mFile).execute();
			else if (path.endsWith(".fb2") || path.endsWith(".fb2.zip"))
				new LoadFB2Task(mFile).execute();
			else if (isKindle(path))
				new LoadKindleTask(mFile).execute();
			else {
				showSimpleAlertDialog("File not supported!", null, false);
			}
		}
	}

	/**
	 * Places the counters and timer for the orientation: in landscape the paragraph and page
	 * labels sit in opposite top corners, in portrait the page label sits under the paragraph
	 * label on the same side. The timer always sits above the progress bar. The screen is then
	 * locked to the chosen orientation and the choice is saved.
	 */
	private void setOrientation(boolean b) {
		RelativeLayout.LayoutParams timeParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams paraParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams pageParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		paraParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		if (infoPosOriginal)
			timeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		else
			timeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		if (b) {
			if (infoPosOriginal) {
				paraParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				pageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			} else {
				paraParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				pageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}

			tVPara.setLayoutParams(paraParams);

			pageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			tVPage.setLayoutParams(pageParams);

			timeParams.addRule(RelativeLayout.ABOVE, R.id.progressBar1);
			tVTime.setLayoutParams(timeParams);

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

			prefs.edit().putBoolean("IsLandscape", true).commit();
			isLandscape = true;
		} else {
			if (infoPosOriginal) {
				paraParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				pageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			} else {
				paraParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				pageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}

			tVPara.setLayoutParams(paraParams);

			pageParams.addRule(RelativeLayout.BELOW, R.id.Para);
			tVPage.setLayoutParams(pageParams);

			timeParams.addRule(RelativeLayout.ABOVE, R.id.progressBar1);
			tVTime.setLayoutParams(timeParams);

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

			prefs.edit().putBoolean("IsLandscape", false).commit();
			isLandscape = false;
		}

		// Reapply the marker for the new layout
		if (haveMarker)
			setHaveMarker(haveMarker);

		// The width is measured again, since the ORP margins scale with it.
		screenwidth = getScreenWidth();
	}

	/**
	 * Display width minus the horizontal margin on both sides; getSize needs API 13, and older
	 * systems use the deprecated getWidth.
	 */
	@SuppressLint("NewApi")
	private int getScreenWidth() {
		int screenWidth;
		int padding = (int) getResources().getDimension(
				R.dimen.activity_horizontal_margin) * 2;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			this.getWindowManager().getDefaultDisplay().getSize(size);
			screenWidth = size.x - padding;
		} else
			screenWidth = getWindowManager().getDefaultDisplay().getWidth()
					- padding;
		return screenWidth;
	}

	/**
	 * Restarts the rotation animation on the lower marker and pads it by a tenth of the side word
	 * height; before the first layout that height is 0, so 10 px is used.
	 */
	private void resetMarker() {
		// RotateAnimation for markerBelow
		tVMarkerBelow = (TextView) findViewById(R.id.markerbelow);
		tVMarkerBelow.clearAnimation();
		RotateAnimation rotate = (RotateAnimation) AnimationUtils
				.loadAnimation(MainActivity.this, R.anim.rotate);
		tVMarkerBelow.setAnimation(rotate);
		if (tVRR.getHeight() == 0)
			tVMarkerBelow.setPadding(0, 0, 0, 10);
		else
			tVMarkerBelow.setPadding(0, 0, 0, tVRR.getHeight() / 10);
	}

	/**
	 * Reads the clipboard with the old API below Honeycomb and the ClipData API from Honeycomb on.
	 * A clip without text gives null and a toast. A lone link with no whitespace is fetched as a
	 * web page, and any other text loads as pasted text.
	 */
	@SuppressLint("NewApi")
	private void pasteText() {
		// Paste data from the clipboard
		CharSequence tempCS = "";
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null) {
				tempCS = clipboard.getText();
			}
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null && clipboard.getPrimaryClip() != null
					&& clipboard.getPrimaryClip().getItemCount() > 0
					&& clipboard.getPrimaryClip().getItemAt(0) != null)
				tempCS = clipboard.getPrimaryClip().getItemAt(0).getText();
		}
		if (tempCS == null) {
			Toast.makeText(this, R.string.cannot_pasted, Toast.LENGTH_LONG)
					.show();
		} else {
			String tempString = tempCS.toString();
			if (tempString.equals(""))
				Toast.makeText(this, R.string.not_pasted, Toast.LENGTH_LONG)
						.show();
			else if (tempString.matches("(http:\\/\\/|https:\\/\\/)[^\\s]*"))
				new LoadWebpageTask(true).execute(new String[] { tempString });
			else
				new LoadStringTask(tempString, LoadStringTask.PASTE).execute();
		}
	}

	/**
	 * Puts text on the clipboard with the API that matches the platform level, then confirms with
	 * a toast.
	 */
	@SuppressLint("NewApi")
	void copyText(String text) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		} else {
			android.content.ClipboardManager clipboard =
					(android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("Copied Paragraph", text);
			clipboard.setPrimaryClip(clip);
		}
		Toast.makeText(getBaseContext(), R.string.clipboard, Toast.LENGTH_LONG).show();
	}

	/**
	 * Opens the store app on the given package, or the store web page when no app handles market
	 * links.
	 */
	private void launchPlayStore(String s) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id="+s)));
		}
		catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id="+s)));
		}
	}

	private void setHaveAutoPause(boolean check) {
		haveAutoPause = check;
		prefs.edit().putBoolean("HaveAutoPause", check).commit();
	}
	
	/**
	 * The remaining-time display depends on whether punctuation pauses count, so it is refreshed.
	 */
	private void setHavePunctuation(boolean check) {
		havePunctuation = check;
		updateTime(0);
		prefs.edit().putBoolean("HavePunctuation", check).commit();
	}

	private void setHaveTarget(boolean check) {
		haveTarget = check;
		if (check) {
			tVM.setTextColor(targetColor);
		} else {
			tVM.setTextColor(mainTextColor);
		}
		prefs.edit().putBoolean("HaveTarget", check).commit();
	}

	private void setHaveMarker(boolean check) {
		haveMarker = check;
		if (check) {
			tVMarkerAbove.setVisibility(View.VISIBLE);
			tVMarkerBelow.setVisibility(View.VISIBLE);
			resetMarker();
		} else {
			tVMarkerBelow.clearAnimation();
			tVMarkerAbove.setVisibility(View.INVISIBLE);
			tVMarkerBelow.setVisibility(View.INVISIBLE);
		}
		prefs.edit().putBoolean("HaveMarker", check).commit();
	}

	/**
	 * Any key restores hidden controls. Back pauses, then cancels a position adjustment, or
	 * cancels a running loader, closing only when there is nothing to cancel; cancel returns false
	 * once that task has already finished. Menu opens the settings submenu.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent e) {
		if (isHiding) {
			stopFadeOut();
		}
		boolean result = true;
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			changePause(true);
			if (seekBarORP.getVisibility() == View.VISIBLE) {
				confirmORPPos(false);
			} else if (currentlyRunning != null) {
				if (!currentlyRunning.cancel(true)) {
					finish();
				}
			} else {
				finish();
			}
			break;
		case KeyEvent.KEYCODE_MENU:	
			mainMenu.performIdentifierAction(R.id.Setting, Menu.FLAG_PERFORM_NO_CLOSE);
			break;
		default:
			result = super.onKeyUp(keyCode, e);
		}
		return result;
	}

	private void setHaveTimer(boolean check) {
		haveTimer = check;
		if (check) {
			tVTime.setVisibility(View.VISIBLE);
		} else {
			tVTime.setVisibility(View.INVISIBLE);
		}
		prefs.edit().putBoolean("HaveTimer", check).commit();
	}

	private void setHideControls(boolean check) {
		haveHiding = check;
		prefs.edit().putBoolean("HaveHiding", check).commit();
	}

	/**
	 * Toggles playback. A click ending a drag is ignored unless it came from the play button
	 * itself. The back and rewind buttons are enabled since playing moves away from the start.
	 */
	public void buttonPlay(View view) { 
		if ((!haveScrolled || view.equals(playButton)) && currentWords != null) {
			backButton.setEnabled(true);
			rewButton.setEnabled(true);
			changePause(!isPause);
			if(!isPause) {
				// Steps still queued from before the pause would run a second chain beside this one.
				mHandler.removeCallbacksAndMessages(null);
				if(haveHiding) {
					startFadeOut();
				}
				// At the paragraph's last word, playback first moves to the next paragraph,
				// through a Waiting PLAY job. Otherwise the step chain starts; its first step adds
				// one, so reading resumes after the shown word.
				if (currentPos >= currentWords.size() - 1) {
					changePara(Waiting.PLAY);
				} else {
					mHandler.post(runnable);
				}
			}
			trackEvent("MainScreen","Buttons","Play",null);
		} else {
			haveScrolled = false;
		}
	}

	/**
	 * With one page, jumps back 10 paragraphs, clamped at 0: paragraph 25 goes to 15 and paragraph
	 * 7 to 0. With several pages it goes to the start of the previous page, or of page 0 when
	 * already there. Playback continues only when auto pause is off and it was playing.
	 */
	public void buttonRewind(View view) {
		if (totalPages == 1) {
			if(!(currentPos == 0 && currentPara == 0)) {
				changePause((haveAutoPause || isPause));
				currentPara = Math.max(currentPara-10, 0);
				waitForNewPara();
			} else {
				return;
			}
		} else {
			if(!(currentPage == 0 && currentPara == 0)) {
				changePause((haveAutoPause || isPause));
				if (currentPage == 0) {
					currentPara = 0;
					waitForNewPara();
				} else {
					currentPage--;
					// While pages are still arriving, the previous page's paragraphs are not in
					// the list yet, so LoadPageTask fetches it.
					if (!isPageProcessReady) {
						updatePage(currentPage, 0, -1);
					} else {
						currentPara = pageParaMapping.get(currentPage);
						waitForNewPara();
					}
				}
			} else {
				return;
			}
		}
		trackEvent("MainScreen","Buttons","Rewind",null);
	}

	/**
	 * While paused (or with auto pause), a word inside a paragraph returns to the paragraph's
	 * first word. Otherwise it goes to the previous paragraph, and from a page's first paragraph
	 * to the last paragraph of the previous page. At the very start it does nothing.
	 */
	public void buttonBack(View view) {
		if(!(currentPos == 0 && currentPara == 0 && currentPage == 0)) {
			changePause(haveAutoPause || isPause);
			if(currentPos != 0 && (haveAutoPause || isPause)) {
				UpdateParagraph(0);
				if (!isPause) {
					backButton.setEnabled(true);
					rewButton.setEnabled(true);
				}
			} else if(currentPara>0){
				currentPara--;
				waitForNewPara();
			} else if(totalPages > 1 && currentPage > 0) {
				currentPage--;
				// Paragraph -1 asks LoadPageTask for the page's last paragraph, and type -1 makes
				// it finish with waitForNewPara.
				updatePage(currentPage, -1, -1);
			} else {
				UpdateParagraph(0);
				if (!isPause) {
					backButton.setEnabled(true);
					rewButton.setEnabled(true);
				}
			}
		} else {
			return;
		}
		trackEvent("MainScreen","Buttons","Back",null);
	}

	/**
	 * Goes to the next paragraph; past the last paragraph of a page that is still loading, it
	 * loads the next page. At the last paragraph of the last page it does nothing.
	 */
	public void buttonNext(View view) {
		if(!(currentPara >= paragraph.size()-1 && currentPage == totalPages-1)) {
			changePause(haveAutoPause || isPause);
			if(currentPara < paragraph.size()-1) {
				currentPara++;
				waitForNewPara();
			} else {
				currentPage++;
				updatePage(currentPage, 0, -1);
			}
		} else {
			return;
		}
		trackEvent("MainScreen","Buttons","Next",null);
	}

	@SuppressLint("NewApi")
	public void buttonFastForward(View view) {
		// With one page, jumps ahead 10 paragraphs clamped to the last: with 45 paragraphs, 40
		// goes to 44. With several pages it goes to the next page's first paragraph.
		if (totalPages == 1) {
			if(currentPara >= paragraph.size()-1) {
				return;
			}
			changePause((haveAutoPause || isPause));
			currentPara = Math.min(currentPara+10, paragraph.size()-1);
			waitForNewPara();
		} else {
			if (currentPage >= totalPages-1) {
				return;
			}
			changePause((haveAutoPause || isPause));
			currentPage++;
			if (!isPageProcessReady) {
				updatePage(currentPage, 0, -1);
			} else {
				currentPara = pageParaMapping.get(currentPage);
				waitForNewPara();
			}
		}
		trackEvent("MainScreen","Buttons","FastForward",null);
	}

	@SuppressLint("NewApi")
	private void updatePage(int page, int para, int type) {
		LoadPageTask LPT = new LoadPageTask(page, para, type);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			LPT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			LPT.execute();
		}
	}

	@SuppressLint("NewApi")
	private void getPagePreview(int page, TextView textView) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			(new PreviewPageTask(page, textView)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			(new PreviewPageTask(page, textView)).execute();
		}
	}

	/**
	 * Shows currentPara at its first word when its words are ready. Otherwise it shows the raw
	 * paragraph on the right, blocks play, and marks the paragraph as needed;
	 * BackgroundProcessTask then processes it next and shows it itself. The background task is
	 * restarted first if it had stopped.
	 */
	private void waitForNewPara() {
		if (currentPara >= paragraph.size()) {
			currentPara = paragraph.size()-1;
		}
		unPauseBPT();
		if (everyWords.get(currentPara) != null) {
			currentWords = everyWords.get(currentPara);
			UpdateParagraph(0);
		} else {
			updateOnlyRRText();
			playButton.setClickable(false);
			needUpdateView = true;
			needLoad = currentPara;
		}
	}

	/**
	 * Moves to word pos of currentPara and refreshes the counters, buttons, word views, timer and
	 * progress bar.
	 */
	private void UpdateParagraph(int pos) {
		if (!isHiding) {
			playButton.setEnabled(true);
			mainLayout.setClickable(true);
		}
		currentPos = pos;
		setParaText();
		buttonState();
		updateText();
		updateTime(0);
		setProgressBar();
	}

	/**
	 * Enables back and rewind unless at the first word of the text, and next and fast forward
	 * unless at the last paragraph (and page). endOfText runs last so play is disabled at the very
	 * end.
	 */
	private void buttonState() { 
		if (!isHiding) {
			if (currentPos<=0 && currentPara==0 && currentPage==0) {
				backButton.setEnabled(false);
				rewButton.setEnabled(false);
			} else {
				backButton.setEnabled(true);
				rewButton.setEnabled(true);
			}
			if (currentPara==paragraph.size()-1 && currentPage == totalPages-1) {
				nextButton.setEnabled(false);
			} else {
				nextButton.setEnabled(true);
			}
			if (totalPages == 1 && currentPara == paragraph.size()-1) {
				ffButton.setEnabled(false);
			} else if (totalPages > 1 && currentPage == totalPages-1) {
				ffButton.setEnabled(false);
			} else {
				ffButton.setEnabled(true);
			}
		}
		endOfText();
	}

	/**
	 * Updates the play icon and keeps the screen awake only while playing; the hardware button
	 * lights are dimmed during playback.
	 */
	private void changePause(boolean isPauseChange) {
		if (isPauseChange) {
			playButton.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_media_play));
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setDimButtons(false);
		} else {
			playButton.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_media_pause));
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setDimButtons(true);
		}
		isPause = isPauseChange;
	}

	/**
	 * Without a name, saves the position preferences for currentFilename and its library record.
	 * With a name, saves only a bookmark record in the library. It does nothing when there is no
	 * text. The page is derived from the paragraph through the mapping. Errors are reported
	 * through sendException.
	 */
	void savePreferences(String... tempName) {
		if (paragraph==null || paragraph.size()==0) {
			return;
		}
		String bookmarkName;
		if(tempName.length==0) {
			bookmarkName = "";
		} else {
			bookmarkName = tempName[0];
		}
		libraryOperations.open();
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
			Date date = new Date();
			String dateString = dateFormat.format(date);
			
			if (currentTitle.equals("") && !currentFilename.equals("")) {
				currentTitle = filePathtoTitle(currentFilename);
			}

			if (currentPara >= paragraph.size()) {//Assuming paragraph.size>0
				currentPara = paragraph.size()-1;
			}
			currentPage = Math.min(findPageFromMap(currentPara,0),pageParaMapping.size()-1);

			// While pages are still loading, paragraph is a single page and currentPara already
			// counts from its start, so both are stored as they are. The percentage is by page:
			// page 2 of 10 gives 30 %.
			if (!converted) { //Normal
				if (tempName.length == 0) {
					prefs.edit()
					.putInt(currentFilename+PARA, currentPara)
					.putInt(currentFilename+POS, currentPos)
					.putBoolean(currentFilename+EMPTY, isEmpty)
					.putInt(currentFilename+PAGE, currentPage).commit();
				}
				if (!currentFilename.equals("")) {
					libraryOperations.saveBookRecord(	currentTitle, //Title
							currentFilename, //Filename
							currentType, //Type
							totalPages, //Total Pages
							paragraph.get(0), //Current Page Preview
							paragraph.size(), //Total Paragraphs
							paragraph.get(currentPara), //Current Paragraph
							(currentPage+1.0)*100.0/(totalPages), //Percentage
							dateString, //Date
							bookmarkName, //Bookmark
							currentPage, //Page
							currentPara, //Para
							currentPos); //Pos
				}
			} else {
				if (tempName.length == 0) {
					// Here currentPara counts from the text start, so the page's first index is
					// subtracted to store a page-relative paragraph, which the loaders add back.
					prefs.edit()
					.putInt(currentFilename+PARA, currentPara-pageParaMapping.get(currentPage))
					.putInt(currentFilename+POS, currentPos)
					.putBoolean(currentFilename+EMPTY, isEmpty)
					.putInt(currentFilename+PAGE, currentPage).commit();
				}
				if (!currentFilename.equals("")) {
					double tempPercent;
					// At the last word of the last paragraph the book counts as finished.
					// Otherwise the percentage is elapsed over total time; the 0.01 keeps an empty
					// text from dividing by zero.
					if(currentPara == paragraph.size()-1 && currentPos == currentWords.size()-1) {
						tempPercent = 100.0;
					} else {
						tempPercent = runningTime*100.0/(totalTime*LAG_TIME+0.01);
					}
					// Number of paragraphs on the current page: with the mapping [0, 12, 30], page
					// 1 has 30 - 12 = 18, and the last page runs to the end of the list.
					int currentNext;
					try {
						if (currentPage==totalPages-1) {
							currentNext = paragraph.size()-pageParaMapping.get(currentPage);
						} else {
							currentNext = pageParaMapping.get(currentPage+1) - pageParaMapping.get(currentPage);
						}
					} catch (Exception e) {
						currentNext = paragraph.size();
					}
					libraryOperations.saveBookRecord(	currentTitle, //Title
							currentFilename, //Filename
							currentType, //Type
							totalPages, //Total Pages
							paragraph.get(pageParaMapping.get(currentPage)), //Current Page Preview
							currentNext, //Paragraphs on Page
							paragraph.get(currentPara), //Current Paragraph
							tempPercent, //Percentage
							dateString, //Date
							bookmarkName, //Bookmark
							currentPage, //Page
							currentPara-pageParaMapping.get(currentPage), //Para
							currentPos); //Pos
				}
			}
		} catch (Exception e) {
			sendException(e);
		} finally {
			libraryOperations.close();
		}
	}

	/**
	 * Sends the exception to analytics, where a failure of the send itself is ignored, then shows
	 * the error text to the user.
	 */
	private void sendException(Exception e) {
		try {
			easyTracker.send(MapBuilder
				  .createException(
				      new StandardExceptionParser(this, null)
				          		.getDescription("Caught: " + Thread.currentThread().getName(), e),
				      false)
				      .build()
				  );
		} catch (Exception e2) {
			
		}
		showSimpleAlertDialog(getString(R.string.error), e.toString(), false);
	}
	
	/**
	 * Moves the rows synced from another device ("!!/<file name>" with this name) to the opened
	 * file's path, and starts at their last position when this device has none for the file.
	 */
	private void loadSyncedPosition(String path, String title) {
		LibraryDatabase store = new LibraryDatabase(this);
		store.open();
		int[] synced = store.loadBookmarkPosition(path, title.equals("") ? filePathtoTitle(path) : title);
		store.close();
		// synced holds page, paragraph and word. It only fills in keys this device lacks, so a
		// local position is never overwritten.
		if (synced != null && !prefs.contains(path + PAGE)) {
			prefs.edit().putInt(path + PAGE, synced[0]).putInt(path + PARA, synced[1]).putInt(path + POS, synced[2]).commit();
		}
	}

	/**
	 * File name without folder and extension: "/books/Tale.fb2.zip" gives "Tale", and a name
	 * without a dot gives "".
	 */
	private String filePathtoTitle(String filepath) {
		String tempString = filepath.substring(filepath.lastIndexOf('/')+1);
		int c = tempString.lastIndexOf(".");
		if (tempString.endsWith(".fb2.zip")) {
			c = tempString.lastIndexOf(".fb2");
		}
		if (c < 0) {
			tempString = "";
		} else {
			tempString = tempString.substring(0, c);
		}
		return tempString;
	}

	/**
	 * Takes colours in theme order: background, side, main, middle. They are stored as custom
	 * colours only when custom mode (ColorPref 4) is active.
	 */
	public void changeBG(int... colors) {
		bgColor = colors[0];
		sideTextColor = colors[1];
		mainTextColor = colors[2];
		targetColor = colors[3];
		setColors();
		if (prefs.getInt("ColorPref", 1) == 4) {
			prefs.edit().putInt("bgColor",bgColor)
			.putInt("sideTextColor",sideTextColor)
			.putInt("mainTextColor",mainTextColor)
			.putInt("targetColor",targetColor).commit();
		}
	}

	/**
	 * Paints every view from the colour fields. In single mode the side words take the background
	 * colour, so they vanish without moving the layout.
	 */
	private void setColors() {
		getWindow().getDecorView().setBackgroundColor(bgColor);
		if (!single) {
			tVLL.setTextColor(sideTextColor);
			tVRR.setTextColor(sideTextColor);
		} else {
			tVLL.setTextColor(bgColor);
			tVRR.setTextColor(bgColor);
		}
		mainLayout.setBackgroundColor(bgColor);
		tVL.setTextColor(mainTextColor);
		tVR.setTextColor(mainTextColor);
		if(haveTarget) {
			tVM.setTextColor(targetColor);
		} else {
			tVM.setTextColor(mainTextColor);
		}
		tVPara.setTextColor(mainTextColor);
		tVPage.setTextColor(mainTextColor);
		WPM.setTextColor(mainTextColor);
		tVTime.setTextColor(mainTextColor);
		tVMarkerAbove.setTextColor(mainTextColor);
		tVMarkerBelow.setTextColor(mainTextColor);
		setHaveMarker(haveMarker);
		((TextView)findViewById(R.id.textView1)).setTextColor(mainTextColor);
	}

	/**
	 * The list position is the typeface index changeFont and fontType use: 0 sans, 1 serif, 2
	 * monospace.
	 */
	private void changeFontDialog() {
		final String[] listItems = {getString(R.string.sans), getString(R.string.serif), getString(R.string.monospace)};
		ListAdapter mListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listItems);
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Change Font Typeface");
		alert.setAdapter(mListAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				changeFont(which);
				fontType = which;
				prefs.edit().putInt("FontType",fontType).commit();
			}
		});
		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {}
		});
		if (isActivityRunning) {
			currentDialog = alert.show();
		}
	}

	/**
	 * Hides or shows the side words by colour and saves the mode.
	 */
	public void changeSingle() {
		if(isHiding) {
			stopFadeOut();
		}
		if (single) {
			tVLL.setTextColor(bgColor);
			tVRR.setTextColor(bgColor);
		} else {
			tVLL.setTextColor(sideTextColor);
			tVRR.setTextColor(sideTextColor);
		}
		prefs.edit().putBoolean("Single", single).commit();
	}

	/**
	 * With cflag 0, recomputes runningTime for the current word. With punctuation, this is the
	 * word's stored position plus the running total of earlier paragraphs. Without punctuation it
	 * interpolates by word share, e.g. earlier total 200, this paragraph ending at 300, word 4 of
	 * 10: 200 + 100 * 5 / 10 = 250. Any other cflag adds cflag word intervals. The result is then
	 * shown as remaining time.
	 */
	private void updateTime(int cflag) { 
		if(timeRemaining != null && currentWords != null && timeRemainingNoPunc != null 
				&& currentPara<timeRemaining.size() 
				&& currentPos<currentWords.size()) {
			// A single page has no page timer, so the total timer is forced.
			if (totalPages == 1) {
				isTotalTimer = true;
			}
			if (cflag == 0) {
				if (currentPos <= 0 && currentPara == 0) {
					runningTime = 0;
				}
				// At position -1, between paragraphs, the previous value stays.
				if (currentPos >= 0) {
					int temp;
					if (havePunctuation) {
						if (currentPara>0) {
							temp = timeRemaining.get(currentPara-1);
						} else {
							temp = 0;
						}
						runningTime = (currentWords.get(currentPos).getPosition()+temp)*LAG_TIME;
					} else {
						if (currentPara>0) {
							temp = timeRemainingNoPunc.get(currentPara-1);
						} else {
							temp = 0;
						}
						runningTime = (temp+((timeRemainingNoPunc
								.get(currentPara)
								-temp)
								*(currentPos+1)/currentWords.size()))
								*LAG_TIME;
					}
				}
			} else if(cflag != 0) {
				runningTime = runningTime + cflag*10*LAG_TIME;
			}
			// The total is unknown until the whole text is in, so "??:??" is shown. The § prefix
			// marks the time left on the current page.
			if(isTotalTimer) {
				if (isPageProcessReady) {
					tVTime.setText("\u231A " + calculateTime());
				} else {
					tVTime.setText("\u231A ??:??");
				}
			} else {
				tVTime.setText("§\u231A " + calculateTime());
			}
		}
	}
	
	/**
	 * Remaining seconds, (total * LAG_TIME - runningTime) / 10000, formatted with hours only when
	 * there are any: 3725 s gives "1:02:05" and 65 s gives "01:05". In page mode after conversion,
	 * the end point is the running total at the next page's first paragraph.
	 */
	private String calculateTime(){
		int tempTime = 0;
		if (isTotalTimer || !converted) {
			if(havePunctuation){
				tempTime = (totalTime*LAG_TIME - runningTime)/10000;
			}else{
				tempTime = (totalTimeNoPunc*LAG_TIME - runningTime)/10000;				
			}
		} else {
			if(havePunctuation){
				if(currentPage+1 >= pageParaMapping.size()){
					tempTime = (totalTime*LAG_TIME - runningTime)/10000;
				}else{
					tempTime = (timeRemaining.get(pageParaMapping.get(currentPage+1))*LAG_TIME - runningTime)/10000;
				}
			}else{
				if(currentPage+1 >= pageParaMapping.size()){
					tempTime = (totalTimeNoPunc*LAG_TIME - runningTime)/10000;
				}else{
					tempTime = (timeRemainingNoPunc.get(pageParaMapping.get(currentPage+1))*LAG_TIME - runningTime)/10000;				
				}
			}
		}
		String timeString = "";
		
		if(tempTime/3600 > 0){
			timeString += tempTime/3600+":";
		}
		tempTime %= 3600;
		if (tempTime/60 > 9) {
			timeString += tempTime/60 + ":";
		}else{
			timeString += "0"+tempTime/60 + ":";
		}
		tempTime %= 60;
		if (tempTime > 9){
			timeString += tempTime;
		}else{
			timeString += "0"+tempTime;			
		}
		return timeString;
	}
	
	/**
	 * True only at the last word of the last paragraph when nothing follows: either the whole text
	 * is loaded or this is the last page. Play is then disabled and playback pauses. Otherwise
	 * play is re-enabled unless the controls are hidden; callers also use it for this effect
	 * alone.
	 */
	private boolean endOfText(){
		if (currentPos == currentWords.size()-1 && currentPara == paragraph.size()-1){ //end of text
			if(isPageProcessReady || currentPage == totalPages - 1){
				if (isHiding){
					stopFadeOut();
				}
				playButton.setEnabled(false);
				mainLayout.setClickable(false);
				changePause(true);			
				return true;
			}
		}
		if(!isHiding){
			playButton.setEnabled(true);
			mainLayout.setClickable(true);
		}
		return false;
	}
	
	/**
	 * The bar shows progress within the paragraph: with max 100, word 3 of 7 gives 100 * 3 / 6 =
	 * 50. A one-word paragraph shows full.
	 */
	private void setProgressBar(){
		if(currentWords.size() <= 1){
			progressBar.setProgress(progressBar.getMax());
		}else if (currentPos <= 0){
			progressBar.setProgress(0);		
		}else{
			progressBar.setProgress(progressBar.getMax()*currentPos/(currentWords.size()-1));
		}
	}

	/**
	 * Joins the text of up to |offset| words before middlepos (negative offset) or after it
	 * (positive), never middlepos itself; e.g. offset -100 at word 3 joins words 0 to 2. Offset 0
	 * gives "".
	 */
	private String combine(ArrayList<ReadingPauseCalculator> currentWords, int middlepos, int offset){
		String temp = "";
		if (offset < 0){
			for (int count = Math.max(0, middlepos+offset); count < middlepos && count < currentWords.size(); count++){
				temp += currentWords.get(count).getText();
			}
		}else if(offset>0){
			int tempmin = Math.min(middlepos+offset+1, currentWords.size());
			for (int count = middlepos+1; count < tempmin && count < currentWords.size(); count++){
				temp += currentWords.get(count).getText();
			}
		}
		return temp;
	}
	
	/**
	 * True only for a non-empty string of digits; "" gives false.
	 */
	public boolean isInteger( String input ){  
	    boolean isInt = false;
	    char[] array = input.toCharArray();
	    for (int count = 0; count < array.length; count++){
	    	if(!Character.isDigit(array[count])){return isInt;}
	    }           
	    if (array.length > 0) isInt = true;
	    return isInt;
	}  	
	
	/**
	 * Clamps currentPos into the word list, then shows the word's prefix, middle character and
	 * suffix with up to OFFSET words on each side.
	 */
	private void updateText(){
		leftoffset = 0;
		rightoffset = 0;
		
		if(currentPos < 0){
			currentPos = 0;
		}else if (currentPos >= currentWords.size()){
			currentPos = currentWords.size()-1;
		}
				
		tVL.setText(currentWords.get(currentPos).getPrefix());
		tVR.setText(currentWords.get(currentPos).getSuffix());
		tVM.setText(currentWords.get(currentPos).getSplitChar());
		
		tVLL.setText(combine(currentWords, currentPos-leftoffset, -OFFSET));
		tVRR.setText(combine(currentWords, currentPos+rightoffset, OFFSET));
		isEmpty = false;
		setProgressBar();
	}
	
	/**
	 * The paragraph counter is written only when the whole text is loaded, and then the page is
	 * derived from the paragraph. While pages are loading, only the page label is refreshed.
	 */
	private void setParaText(){
		int temp = currentPara+1;
		if(isPageProcessReady){
			tVPara.setText(getString(R.string.paragraph_of, temp, paragraph.size()));
			if(totalPages>1){
				currentPage = findPageFromMap(currentPara, currentPage);
				setPageText();	
			}
		}else if(totalPages>1){
			setPageText();
		}
	}
	
	private void setPageText(){
		int temp = currentPage+1;
		if(currentType == TYPE_PDF){
			tVPage.setText(getString(R.string.page_of, temp, totalPages));
		}else if(currentType == TYPE_WEB || currentType == TYPE_HTML){
			tVPage.setText(getString(R.string.section_of, temp, totalPages));
		}else{
			tVPage.setText(getString(R.string.chapter_of, temp, totalPages));			
		}
	}
	
	/**
	 * True when the first non-space character is a lower-case ASCII letter.
	 */
	public boolean isSmallHead(String string) {
	    return string.matches("\\s*[a-z].*");
	}
	
	/**
	 * itemCount is the number of items in the dialog: paragraphs, or pages when opened from tVPage;
	 * dialogPara is 0-based, the edit box shows it 1-based.
	 */
	public void setPara(final View paraView) {
		final int itemCount;
		if(paraView!=tVPage){
			itemCount = paragraph.size();
			dialogPara = currentPara;
		}else {
			itemCount = totalPages;
			dialogPara = currentPage;
		}

		changePause(true);
		
		// The dialog view uses the app theme, then takes the reading colours so it looks like the
		// display.
		View view = View.inflate(
	            new ContextThemeWrapper(MainActivity.this,
	                    R.style.AppBaseTheme), R.layout.choose_para_dialog, null);
		
		if (currentPos == -1) { // stop at the first word
			currentPos = 0;
			updateText();
		}
		
		final TextView textview = (TextView) view.findViewById(R.id.textmsg);
		final ImageView bPrev = (ImageView) view.findViewById(R.id.dialogPrev);
		final ImageView bNext = (ImageView) view.findViewById(R.id.dialogNext);
		final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scroll);
		final TextView ofPara = (TextView) view.findViewById(R.id.ofPara);
		final EditText setParaText = (EditText) view.findViewById(R.id.setParaText);
		final SeekBar seekParaBar = (SeekBar) view.findViewById(R.id.searchParaSeekBar);
		
		textview.setTextColor(mainTextColor);
		ofPara.setTextColor(mainTextColor);
		setParaText.setTextColor(mainTextColor);
		
		view.findViewById(R.id.DialogLayout).setBackgroundColor(bgColor);
		
		// The dialog opens on the current item. The arrows, the number box and the bar all change
		// dialogPara, and each refreshes the preview.
		setParagraphDialogText(paraView, textview);
		
		bPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogPara = Math.max(0, dialogPara-1);
				setParagraphDialogText(paraView, textview);
				seekParaBar.setProgress(dialogPara);
				scrollView.scrollTo(0, 0);
				updateArrows(bPrev, bNext, dialogPara, itemCount);
			}});
		
		bNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogPara = Math.min(itemCount-1, dialogPara+1);
				setParagraphDialogText(paraView, textview);
				seekParaBar.setProgress(dialogPara);
				scrollView.scrollTo(0, 0);
				updateArrows(bPrev, bNext, dialogPara, itemCount);
			}});
		
		setParaText.setText("" + (dialogPara+1));
		ofPara.setText(" " + getString(R.string.of) + " " + itemCount);
		
		setParaText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
		@Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        	// An entry that is not a number leaves the dialog unchanged; returning false lets the
        	// keyboard close as usual.
        	if (actionId == EditorInfo.IME_ACTION_DONE){
        		String temp = v.getText().toString();
        		if(!temp.equals("")){
        			try{
        				dialogPara = Integer.valueOf(temp)-1;
        			}catch (NumberFormatException e){return false;}
        			
        			// Typed numbers are clamped to 1..itemCount, so any out-of-range entry lands on the
        			// first or last item.
        			if (dialogPara > itemCount-1){dialogPara = itemCount-1;
        			}else if(dialogPara < 0){dialogPara = 0;}
        			
        			setParagraphDialogText(paraView, textview);
    				seekParaBar.setProgress(dialogPara);
    				scrollView.scrollTo(0, 0);
    				updateArrows(bPrev, bNext, dialogPara, itemCount);
    			}}
				return false;
			}});
		
		// The bar spans items 0 to itemCount - 1, matching dialogPara.
		seekParaBar.setMax(itemCount-1);
		seekParaBar.setProgress(dialogPara);
		seekParaBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// While pages are loading, the preview refreshes only on release, since each
				// refresh may start a PreviewPageTask.
				if (!isPageProcessReady){
					setParagraphDialogText(paraView, textview);
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {				
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				dialogPara = progress;
				if (isPageProcessReady){
					setParagraphDialogText(paraView, textview);
				}
				scrollView.scrollTo(0, 0);
				setParaText.setText("" + (progress+1));
				updateArrows(bPrev, bNext, dialogPara, itemCount);
			}});
		
		updateArrows(bPrev, bNext, dialogPara, itemCount);
		
		textview.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				// A long press copies the paragraph; page previews are not copied.
				if(paraView!=tVPage){copyText(textview.getText().toString());}
				return false;
			}});
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                new ContextThemeWrapper(MainActivity.this,
                        R.style.AppBaseTheme));
		
		if(paraView!=tVPage){
			alertDialog.setTitle(getString(R.string.jump_to_paragraph)+"...");			
		}else if(currentType == TYPE_PDF){
			alertDialog.setTitle(getString(R.string.jump_to_page)+"...");
		}else if(currentType == TYPE_WEB || currentType == TYPE_HTML){
			alertDialog.setTitle(getString(R.string.jump_to_section)+"...");			
		}else{
			alertDialog.setTitle(getString(R.string.jump_to_chapter)+"...");			
		}
		
		alertDialog.setView(view);

		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
						
				// Choosing the current item does nothing. In page mode the jump goes to the page's
				// first paragraph, or loads the page while pages are still arriving.
				if(paraView!=tVPage){
					if (currentPara == dialogPara){return;} else{currentPara = dialogPara;}
				}else{
					if(isPageProcessReady){
						if(currentPara == pageParaMapping.get(dialogPara)){
							return;
						}else{
							currentPara = pageParaMapping.get(dialogPara);							
						}
					}else{
						currentPage = dialogPara;
						updatePage(currentPage, 0, -1);
					}
				}
				
				// Queued Waiting jobs are dropped, so only this jump runs.
				waitHandler.removeCallbacksAndMessages(null);		
				waitHandler.post(new Waiting(currentPara, 0, Waiting.NONE));
			}
		});
		
		alertDialog.setNegativeButton(R.string.cancel,null);
		
		AlertDialog alert = alertDialog.create();
		showDialog(alert);
		
		if(paraView!=tVPage){
			trackEvent("MainScreen", "Navigations", "Set Paragraph", (long) paragraph.size());
		}else{
			trackEvent("MainScreen", "Navigations", "Set Chapter", (long) totalPages);
		}
	}
	
	/**
	 * Greys out the previous arrow at the first item and the next arrow at the last; an arrow is
	 * re-enabled only when it was disabled, so its image is not reset on every move.
	 */
	private void updateArrows(ImageView bPrev, ImageView bNext, int pos, int size){
		if(pos == 0){
			bPrev.setEnabled(false);
			bPrev.setImageResource(R.drawable.ic_action_previous_grey);
		}else if(bPrev.isEnabled() == false){
			bPrev.setEnabled(true);												
			bPrev.setImageResource(R.drawable.ic_action_previous);
		}
		if(pos == size-1){
			bNext.setEnabled(false);
			bNext.setImageResource(R.drawable.ic_action_next_grey);
		}else if(bNext.isEnabled() == false){
			bNext.setEnabled(true);				
			bNext.setImageResource(R.drawable.ic_action_next);
		}
	}
	
	/**
	 * Estimated time of a paragraph in tenths of a word interval: 10 per space, and with punc,
	 * timeDelayPause per sentence mark and timeDelayPunc - 10 per comma-like mark. Then 10 for the
	 * last word and the paragraph-end pauses. E.g. "Hi there, you." with defaults (pause 40, punc
	 * 30): 20 + 20 + 40 + 10 + 30 + 40 = 160, or 100 without punc.
	 */
	private int timeEstimate(String para, boolean punc){
		int time = 0;
		char temp;
		for (int count = 0; count < para.length(); count++){
			temp = (para.charAt(count));
			if(temp==' '){time+=10;}
			if(punc){
				if(temp=='.'||temp=='?'||temp=='!'){time += timeDelayPause;}
				if(temp==','||temp=='('||temp==')'||temp==';'||temp==':'){time+= timeDelayPunc-10;}
			}
		}
		time+=10;
		time+=timeDelayPunc;
		time+=timeDelayPause;
		return time;
	}

	
	/**
	 * Saves the position and pauses before the activity leaves the screen. The open dialog is
	 * dismissed, since dialogs are only shown while running, and Drive is disconnected.
	 */
	@Override
    protected void onPause() {
    	Log.d(TAG,"I onPause!");
		savePreferences();
    	changePause(true);
    	isActivityRunning = false;
    	if (currentDialog != null) {
    		currentDialog.dismiss();
		}
    	
        if (mGoogleApiClient != null){
        	mGoogleApiClient.disconnect();
        }
    	super.onPause();
	}
	
	@Override
	protected void onStop() {
		Log.d(TAG,"I onStop!");
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
	
	/**
	 * A running background task is cancelled, so it stops filling caches for a closed screen.
	 */
	@Override
    protected void onDestroy() {
    	Log.d(TAG,"I onDestroy!");
    	destroyBPTask();
        super.onDestroy();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);        
    }
    
    /**
     * Prepares the loaded paragraphs for reading and blocks the calling thread until the current
     * paragraph has words. It clamps currentPara, recomputes estimates and restarts
     * BackgroundProcessTask with a fresh cache. It then polls every 100 ms, setting needLoad so
     * the task goes there first. It returns false after falling back to the default text when the
     * text or its word list is empty.
     */
    @SuppressLint("NewApi")
	private boolean finishLoading(){
    	destroyBPTask();
    	everyWords.clear();
    	countLoaded = 0;
    	countTime = 0;
    	
    	if(currentPara >= paragraph.size() || currentPara < 0){
    		if(paragraph.size() == 0){
    			loadDefault();
    			return false;
    		}else{
    			currentPara = paragraph.size()-1;
    		}
    	}

    	totalTimeEstimate();
    	
    	// -1 marks a paragraph whose measured time is unknown; process fills the entries in.
    	tempTimeAccurate = new ArrayList<Integer>();
    	for (int count = 0; count < paragraph.size(); count++){
    		tempTimeAccurate.add(-1);
    	}
		// The thread pool lets the task run while other tasks, such as the loader that called
		// this, are still busy.
		BPT = new BackgroundProcessTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    BPT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			BPT.execute();
		}
		
		while (everyWords.get(currentPara) == null){
			try {
				needLoad = currentPara;
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		currentWords = everyWords.get(currentPara);
    	if(currentPos >= currentWords.size()){
    		if(currentWords.size() == 0){
    			loadDefault();
    			return false;
    		}else{
    			currentPos = 0;
    		}
    	}
    	return true;
	}
    
	/**
	 * Shows the loaded text: word or gap view, counters, page label only for several pages,
	 * colours and timer. Every reading view is enabled, and the title is taken from the text, the
	 * file name, or the app name.
	 */
	private void finishLoadingUI(){
		tVTime.setTypeface(null, Typeface.NORMAL);
		buttonState();
    	if(isEmpty == false){
        	updateText();    		
    	}else{
    		updateTextEmpty();
    	}
    	setParaText();
    	
    	if(totalPages > 1){
    		tVPage.setVisibility(View.VISIBLE);
    	}else{
    		tVPage.setVisibility(View.GONE);
    	}
    	    	
    	setColors();
    	changeSingle();
    	updateTime(0);
    	
		playButton.setEnabled(true);
		tVM.setEnabled(true);
		tVL.setEnabled(true);
		tVR.setEnabled(true);
		tVLL.setEnabled(true);
		tVRR.setEnabled(true);
		tVPara.setClickable(true);
		tVPara.setEnabled(true);
		tVTime.setClickable(true);
		tVTime.setEnabled(true);
		mainLayout.setClickable(true);

    	
		endOfText();
		
		if(currentTitle.equals("")&&!currentFilename.equals("")){
    		currentTitle = filePathtoTitle(currentFilename);
		}
  		
		if(!currentTitle.equals("")){
			setTitle(currentTitle);				
    	}else{
    		setTitle(getString(R.string.app_name));
    	}
	}
	
	/**
	 * Drops the saved text and the position keys without a file prefix, then reloads.
	 * loadPreference then finds no "Essay" and uses the default text. The toast and task start are
	 * posted to the UI thread, since finishLoading may call this from a worker.
	 */
	private void loadDefault() {
    	destroyBPTask();
		prefs.edit().remove("Essay").remove(POS).remove(PARA).commit();
		
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast toast = Toast.makeText(MainActivity.this, "Load from Default Text", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
				toast.show();
				new LoadStringTask(null, LoadStringTask.LAST).execute();
			}
			
		});
	}
	
	/**
	 * Saving writes the whole text with page markers, so it waits until all pages are in; loading
	 * is always allowed.
	 */
	public void SaveLoadFile(boolean load){
		changePause(true);
		if(load||isPageProcessReady){
			new FileLoader(this, load).onCreateDialog(FileLoader.DIALOG_LOAD_FILE);
		}else{
			showSimpleAlertDialog(getString(R.string.cannot_save_file), getString(R.string.the_text_has_not_been_completely_loaded_), false);
		}
	}

	/**
	 * Lists e-books only when the e-book app's files folder exists on external storage.
	 */
	public void loadKindleApp() {
		changePause(true);
		File mFile = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.amazon.kindle/files");
		if (mFile.exists() && mFile.isDirectory()) {
			KindleLoader kindleLoader = new KindleLoader(this);
			kindleLoader.onCreateDialog();
		} else {
			showSimpleAlertDialog(getString(R.string.kindle_not_available), null, false);
		}
	}

	public void loadPocketApp() {
		changePause(true);
		PocketLoader pocketLoader = new PocketLoader(this);
		pocketLoader.onCreateDialog();
	}
    /**
     * FILE_CONTENT asks for a local copy, so the result's link path is a file that
     * loadFileFromPath can open.
     */
    public void loadDropboxChooser() {
    	DbxChooser mChooser = new DbxChooser("YOUR_DROPBOX_APP_KEY");
    	mChooser.forResultType(DbxChooser.ResultType.FILE_CONTENT).launch(this, DBX_CHOOSER_REQUEST);
    }
	/**
	 * Shows a connecting dialog, builds the Drive client once, and connects; onConnected dismisses
	 * the dialog, and onConnectionFailed handles errors.
	 */
	public void loadGDriveConnect() {
		currentDialog = loadDialog(getString(R.string.connecting_google));
		if (mGoogleApiClient == null) {
			// Create the API client and bind it to an instance variable.
			// We use this instance as the callback for connection and
			// connection
			// failures.
			mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Drive.API).addApi(Plus.API)
					.addScope(Drive.SCOPE_FILE).addConnectionCallbacks(this).addOnConnectionFailedListener(this)
					.build();
		}
		// Connect the client.
		mGoogleApiClient.connect();
	}
	/**
	 * Shows the gap after the current word: the middle is empty, the left side ends with the
	 * current word, and the right side starts after it. Playback uses it for sentence and
	 * paragraph pauses, and isEmpty is saved so the gap is restored.
	 */
	private void updateTextEmpty() {
		tVM.setText("");
		tVLL.setText(combine(currentWords, currentPos + 1, -OFFSET));
		tVL.setText("");
		tVR.setText("");
		tVRR.setText(combine(currentWords, currentPos, OFFSET));
		isEmpty = true;
		buttonState();
	}
	/**
	 * Shows the raw paragraph on the right while its words are still being built.
	 */
	private void updateOnlyRRText() {
		tVM.setText("");
		tVLL.setText("");
		tVL.setText("");
		tVR.setText("");
		tVRR.setText(paragraph.get(currentPara));
		tVRR.invalidate();
	}
	/**
	 * At the last word (or past it), moves to the next paragraph with position -1, so the next
	 * step, which adds one, shows word 0. If pages are still loading and this page has no more
	 * paragraphs, the next page is loaded instead. Otherwise, at a sentence end, a Waiting job
	 * shows the gap and continues at the same word.
	 */
	void changePara(final int type) {
		if (currentPos >= currentWords.size() - 1) {
			currentPos = -1;
			currentPara++;

			if (!isPageProcessReady && currentPara >= paragraph.size()) {
				currentPage++;
				updatePage(currentPage, 0, type);
			} else {
				buttonState();
				setParaText();
				waitHandler.removeCallbacksAndMessages(null);
				waitHandler.post(new Waiting(currentPara, currentPos, type));
			}
		} else {
			waitHandler.removeCallbacksAndMessages(null);
			waitHandler.post(new Waiting(currentPara, currentPos, type));
		}
	}
	/**
	 * Builds the running totals with and without punctuation from timeEstimate; e.g. paragraphs
	 * costing 70 and 90 give [70, 160] and a total of 160. Measured times later replace the
	 * punctuated list.
	 */
	public void totalTimeEstimate() {
		timeRemaining = new ArrayList<Integer>();
		timeRemainingNoPunc = new ArrayList<Integer>();
		totalTime = 0;
		totalTimeNoPunc = 0;
		for (int i = 0; i < paragraph.size(); i++) {
			int tempTime = timeEstimate(paragraph.get(i), true);
			int tempTime2 = timeEstimate(paragraph.get(i), false);
			totalTime += tempTime;
			totalTimeNoPunc += tempTime2;
			timeRemaining.add(totalTime);
			timeRemainingNoPunc.add(totalTimeNoPunc);
		}
		isTotalTimer = prefs.getBoolean("isTotalTimer", true);
	}
	/**
	 * A tap on a word view pauses playback. While paused, the left views step one word back and
	 * the right views one word forward, crossing into the neighbouring paragraph at the ends. The
	 * middle word does nothing.
	 */
	public void moveWord(View v) {
		if (!isPause) {
			changePause(true);
		} else if (!v.equals(tVM)) {
			stopFadeOut();
			if (v.equals(tVLL) || v.equals(tVL)) {
				// In the gap the current word sits on the left, so stepping back first undoes the
				// step and shows that same word in the middle.
				if (isEmpty) {
					currentPos++;
				}
				if (currentPos == 0) {
					if (currentPara == 0) {
						return;
					} else {
						currentPara--;
						waitHandler.removeCallbacksAndMessages(null);
						// Position -1 opens the previous paragraph at its last word.
						waitHandler.post(new Waiting(currentPara, -1, Waiting.NONE));
					}
				} else {
					currentPos--;
					updateText();
					updateTime(0);
				}
			} else {
				if (currentPos == currentWords.size() - 1) {
					if (currentPara == paragraph.size() - 1) {
						return;
					} else {
						currentPara++;
						currentPos = 0;
						waitHandler.removeCallbacksAndMessages(null);
						waitHandler.post(new Waiting(currentPara, currentPos, Waiting.NONE));
					}
				} else {
					currentPos++;
					updateText();
					updateTime(0);
				}
				isEmpty = false;
			}
			buttonState();
			trackEvent("MainScreen", "Navigations", "Move Words", (long) currentWords.size());
		}
	}
	/**
	 * The whole paragraph with the current word in the middle colour, for the jump dialog's
	 * preview.
	 */
	private CharSequence getSpanString() {
		String s1 = currentWords.get(currentPos).getText();
		SpannableString mString1 = new SpannableString(s1);
		mString1.setSpan(new ForegroundColorSpan(targetColor), 0, s1.length(), 0);
		SpannableString mString2 = new SpannableString(combine(currentWords, currentPos, -currentWords.size()));
		SpannableString mString3 = new SpannableString(combine(currentWords, currentPos, currentWords.size()));
		return TextUtils.concat(mString2, mString1, mString3);
	}
	/**
	 * Up to 60 characters before the match, with "..." when cut, then the match in the middle
	 * colour and the rest of the paragraph.
	 */
	private CharSequence getSpanStringFromString(String string, int spanstart, int spanend) {
		String s1 = string.substring(spanstart, spanend);
		SpannableString mString1 = new SpannableString(s1);
		mString1.setSpan(new ForegroundColorSpan(targetColor), 0, s1.length(), 0);
		SpannableString mString2 = new SpannableString(string.substring(Math.max(spanstart - 60, 0), spanstart));
		SpannableString mString3 = new SpannableString(string.substring(spanend));
		if (spanstart - 60 > 0) {
			return TextUtils.concat("...", mString2, mString1, mString3);
		} else {
			return TextUtils.concat(mString2, mString1, mString3);
		}

	}
	/**
	 * Builds and shows an OK-only alert on the UI thread, so worker threads may call it. OK closes
	 * the activity when close is set or no text exists; otherwise it restarts the background task
	 * and refreshes the counter.
	 */
	private void showSimpleAlertDialog(final String title, final String text, final boolean close) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);

				alert.setTitle(title).setMessage(text).setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {

								if (close) {
									MainActivity.this.finish();
								} else if (paragraph != null) {
									unPauseBPT();
								}
								if (paragraph != null) {
									setParaText();
								} else {
									MainActivity.this.finish();
								}
							}
						});

				AlertDialog dialog = alert.create();

				showDialog(dialog);
			}
		});
	}

	/**
	 * Counts U+FFFD, the character a decoder puts where bytes could not be mapped; the loaders use
	 * it to detect a wrong text encoding.
	 */
	private int countinvalid(String input) {
		int count = 0;
		for (int i = 0; i < input.length(); i++) {
			if (input.charAt(i) == '\uFFFD')
				count++;
		}
		return count;
	}
	/**
	 * Sets the maximum speed, at least 2. An interval above the new maximum is cut to half of it,
	 * e.g. maximum 40 with interval 50 gives interval 20. Text that is not a number changes
	 * nothing.
	 */
	private void setWPMMaxDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		View view = View.inflate(new ContextThemeWrapper(this, R.style.AppBaseTheme), R.layout.small_edit_box, null);
		alert.setTitle(R.string.wpm_maximum);
		((TextView) view.findViewById(R.id.smallTextView)).setText(getString(R.string.set_wpm_maximum_to));
		final EditText editText = (EditText) view.findViewById(R.id.smallEditText);
		editText.setText("" + WPM_Max);

		alert.setView(view);

		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String temp = editText.getText().toString();
				if (!temp.equals("")) {
					try {
						WPM_Max = Integer.valueOf(temp);
					} catch (NumberFormatException ex) {
						return;
					}
					if (WPM_Max <= 1) {
						WPM_Max = 2;
					}
					if (WPM_interval > WPM_Max) {
						WPM_interval = WPM_Max / 2;
					}
					setSeekbarMax();
				}
			}
		});
		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		AlertDialog dialog = alert.create();
		showDialog(dialog);
	}
	/**
	 * Sets the speed step, at most the maximum (above it, it becomes half the maximum) and at
	 * least 1.
	 */
	private void setWPMIntervalDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		View view = View.inflate(new ContextThemeWrapper(this, R.style.AppBaseTheme), R.layout.small_edit_box, null);
		alert.setTitle(R.string.wpm_interval);
		((TextView) view.findViewById(R.id.smallTextView)).setText(R.string.set_wpm_interval_to);
		final EditText editText = (EditText) view.findViewById(R.id.smallEditText);
		editText.setText("" + WPM_interval);
		alert.setView(view);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String temp = editText.getText().toString();
				if (!temp.equals("")) {
					try {
						WPM_interval = Integer.valueOf(temp);
					} catch (NumberFormatException ex) {
						return;
					}
					if (WPM_interval > WPM_Max) {
						WPM_interval = WPM_Max / 2;
					}
					if (WPM_interval <= 0) {
						WPM_interval = 1;
					}
					setSeekbarMax();
				}
			}
		});
		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		AlertDialog dialog = alert.create();
		showDialog(dialog);
	}
	/**
	 * Four tabs (background, side, main, middle) each have red, green and blue bars that preview
	 * on the dialog's own copy of the word views. The start values come from saved custom colours
	 * or the current ones. OK switches to custom mode and applies the colours.
	 */
	private void ChangeColorDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final View view = View.inflate(new ContextThemeWrapper(this, R.style.AppBaseTheme), R.layout.color_picker, null);
		final int[] tabID = { R.id.TabBG, R.id.TabSide, R.id.TabMain, R.id.TabTarget };
		int[] colorID = { R.id.Red, R.id.Green, R.id.Blue };
		int[] seekbarID = { R.id.seekBarR, R.id.seekBarG, R.id.seekBarB };
		int[] currentcolor = { prefs.getInt("bgColor", bgColor), prefs.getInt("sideTextColor", sideTextColor),
				prefs.getInt("mainTextColor", mainTextColor), prefs.getInt("targetColor", targetColor) };
		String[] tabLabel = { "BG", "Side", "Main", "Target" };
		String[] specID = { "TabBG", "TabST", "TabMT", "TabTar" };

		final TextView[][] colorText = new TextView[4][];
		final SeekBar[][] colorSeekBars = new SeekBar[4][];
		alert.setTitle(R.string.change_text_color);

		alert.setView(view);
		final TabHost tabs = (TabHost) view.findViewById(R.id.tabHost);
		tabs.setup();
		tabs.setCurrentTab(0);
		TabHost.TabSpec[] tspec = new TabHost.TabSpec[4];
		for (int i = 0; i < 4; i++) {
			colorText[i] = new TextView[3];
			colorSeekBars[i] = new SeekBar[3];
			for (int j = 0; j < 3; j++) {
				colorText[i][j] = (TextView) view.findViewById(tabID[i]).findViewById(colorID[j]);
				colorSeekBars[i][j] = (SeekBar) view.findViewById(tabID[i]).findViewById(seekbarID[j]);
			}
			tspec[i] = tabs.newTabSpec(specID[i]);
			tspec[i].setIndicator(tabLabel[i]);
			tspec[i].setContent(tabID[i]);
			tabs.addTab(tspec[i]);
		}
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 3; j++) {
				final int ii = i;
				final int jj = j;
				colorSeekBars[i][j].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar mySeekBar, int progress, boolean fromUser) {
						colorText[ii][jj].setText("" + progress);
						int[] color = new int[3];
						for (int s = 0; s < 3; s++) {
							color[s] = colorSeekBars[ii][s].getProgress();
						}
						switch (ii) {
						case 0:
							view.findViewById(R.id.AllTheTextLayout).setBackgroundColor(combineColor(color));
							break;
						case 1:
							((TextView) view.findViewById(R.id.LeftLeft)).setTextColor(combineColor(color));
							((TextView) view.findViewById(R.id.RightRight)).setTextColor(combineColor(color));
							break;
						case 2:
							((TextView) view.findViewById(R.id.Left)).setTextColor(combineColor(color));
							((TextView) view.findViewById(R.id.Right)).setTextColor(combineColor(color));
							break;
						case 3:
							((TextView) view.findViewById(R.id.Middle)).setTextColor(combineColor(color));
							break;
						}

					}
				});
				colorSeekBars[i][j].setProgress(splitColor(currentcolor[i], j));
			}
		}

		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				int[] colors = new int[4];
				for (int i = 0; i < 4; i++) {
					colors[i] = combineColor(colorSeekBars[i][0].getProgress(), colorSeekBars[i][1].getProgress(),
							colorSeekBars[i][2].getProgress());
				}
				// Custom mode is set before changeBG, so changeBG also saves the chosen colours.
				prefs.edit().putInt("ColorPref", 4).commit();
				changeBG(colors);
				mainMenu.findItem(R.id.themeCustomize).setChecked(true);

			}
		});
		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		AlertDialog dialog = alert.create();
		showDialog(dialog);
	}
	/**
	 * One 8-bit channel of an ARGB colour: 0 red, 1 green, 2 blue; e.g. 0xFF102030 gives 16, 32
	 * and 48. Any other index gives 0.
	 */
	private int splitColor(int hex, int color) {
		switch (color) {
		case 0:
			return (hex >> 16) & 0xFF;
		case 1:
			return (hex >> 8) & 0xFF;
		case 2:
			return hex & 0xFF;
		default:
			return 0;

		}
	}
	// Builds an opaque ARGB color from red, green and blue components
	private int combineColor(int... rgb) {
		// Shifts an opaque alpha in above the channels: 16, 32, 48 give 0xFF102030.
		return ((((0xFF00 + rgb[0]) << 8) + rgb[1]) << 8) + rgb[2];
	}

	/**
	 * The bar's progress plus 10 is the font size, e.g. 40 gives 50; the preview views follow it,
	 * and OK applies it.
	 */
	private void setFontDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final View view = View.inflate(new ContextThemeWrapper(this, R.style.AppBaseTheme), R.layout.choose_font_dialog,
				null);
		final int[] tvID = { R.id.LeftLeft, R.id.Left, R.id.Middle, R.id.Right, R.id.RightRight };
		alert.setTitle(R.string.set_font_size);
		final TextView[] tV = new TextView[5];
		for (int i = 0; i < 5; i++) {
			tV[i] = (TextView) view.findViewById(tvID[i]);
		}
		final SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBarFont);

		for (int i = 0; i < 5; i++) {
			tV[i].setTextSize(fontsize);
		}
		((TextView) view.findViewById(R.id.size)).setText(getString(R.string.font_size) + fontsize);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				for (int i = 0; i < 5; i++) {
					tV[i].setTextSize(progress + 10);
				}
				((TextView) view.findViewById(R.id.size)).setText(getString(R.string.font_size) + (progress + 10));
			}
		});
		seekBar.setProgress(fontsize - 10);
		alert.setView(view);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				fontsize = seekBar.getProgress() + 10;
				updateFont();
			}
		});
		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		AlertDialog dialog = alert.create();
		showDialog(dialog);
	}

	
	/**
	 * Edits the seven timing values. For the sentence pause, the bar's progress is the delay
	 * itself. For the next five, the progress is the delay minus 10, i.e. the extra beyond one
	 * word interval, shown divided by ten, so timeDelayPunc 30 shows 2.0. The last bar picks a
	 * long-word level from None to High.
	 */
	private void setDelayDialog() {

		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final View view = View.inflate(new ContextThemeWrapper(this,
				R.style.AppBaseTheme), R.layout.choose_delay_dialog, null);
		final int[] valueID = new int[] { R.id.timeDelayPause,
				R.id.timeDelayPunc, R.id.timeDelayDash, R.id.timeDelayCapital,
				R.id.timeDelayNumber, R.id.timeDelayBracket,
				R.id.timeDelayLongWord };
		final int[] seekbarID = new int[] { R.id.seekBarDelayPause,
				R.id.seekBarDelayPunc, R.id.seekBarDelayDash,
				R.id.seekBarDelayCapital, R.id.seekBarDelayNumber,
				R.id.seekBarDelayBracket, R.id.seekBarDelayLongWord };
		final int[] value = new int[] { timeDelayPause + 10, timeDelayPunc,
				timeDelayDash, timeDelayCapital, timeDelayNumber,
				timeDelayBracket, longWordDelay };
		final String[] longWordType = new String[] { "None", "Low", "Med",
				"High" };

		alert.setTitle(R.string.set_delay);
		final TextView[] tV = new TextView[7];
		final SeekBar[] seekBar = new SeekBar[7];
		final DecimalFormat dFormat = new DecimalFormat("0.0");

		for (int i = 0; i < 7; i++) {
			final int ii = i;
			tV[i] = (TextView) view.findViewById(valueID[i]);
			seekBar[i] = (SeekBar) view.findViewById(seekbarID[i]);
			if (i < 6) {
				seekBar[i].setProgress(value[i] - 10);
				tV[i].setText("" + dFormat.format(0.1 * (value[i] - 10)));
			} else {
				seekBar[6].setProgress(value[6]);
				tV[6].setText(longWordType[value[6]]);
			}
			seekBar[i]
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar, int progress,
								boolean fromUser) {
							if (ii < 6)
								tV[ii].setText("" + dFormat.format(0.1 * progress));
							else
								tV[ii].setText(longWordType[progress]);
						}
					});
		}
		Button resetButton = (Button) view.findViewById(R.id.resetDelayButton);
		resetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reset values in bar order; the sentence-pause value 50 gives progress 40, the
				// default pause.
				int[] defaultValue = { 50, 30, 30, 20, 20, 20 };
				for (int i = 0; i < 6; i++) {
					seekBar[i].setProgress(defaultValue[i] - 10);
					tV[i].setText("" + dFormat.format(0.1 * (defaultValue[i] - 10)));
				}
				seekBar[6].setProgress(0);
				tV[6].setText(longWordType[0]);
			}
		});

		alert.setView(view);

		alert.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// changed becomes true when any bar differs from its starting value.
						boolean changed = (value[0] != seekBar[0].getProgress() + 10) ? true
								: false;
						for (int i = 1; i < 6; i++) {
							changed = (!changed && (value[i] == seekBar[i]
									.getProgress() + 10)) ? false : true;
						}
						changed = (!changed && (value[6] == seekBar[6]
								.getProgress())) ? false : true;
						timeDelayPause = seekBar[0].getProgress();
						timeDelayPunc = seekBar[1].getProgress() + 10;
						timeDelayDash = seekBar[2].getProgress() + 10;
						timeDelayCapital = seekBar[3].getProgress() + 10;
						timeDelayNumber = seekBar[4].getProgress() + 10;
						timeDelayBracket = seekBar[5].getProgress() + 10;
						longWordDelay = seekBar[6].getProgress();
						saveDelayPreference();

						// Word lists hold per-word delays, so they are rebuilt with the new
						// values.
						if (changed) {
							tVTime.setTypeface(null, Typeface.NORMAL);
							finishLoading();
							updateTime(0);
						}
					}

				});

		alert.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		AlertDialog dialog = alert.create();
		showDialog(dialog);
	}

	/**
	 * Edits the word list. OK compiles the new pattern; an invalid regex keeps the dialog open
	 * with a toast. A changed list rebuilds every paragraph's words through finishLoading.
	 */
	private void wordListDialog() {

		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final View view = View.inflate(new ContextThemeWrapper(this,
				R.style.AppBaseTheme), R.layout.wordlist_dialog, null);

		final EditText edittext = (EditText) view
				.findViewById(R.id.edit_word_list);
		System.out.println(edittext);

		edittext.setText(wordlist);
		alert.setTitle(R.string.wordlist);

		Button resetButton = (Button) view.findViewById(R.id.resetWordButton);
		resetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				edittext.setText(DEFAULT_WORDLIST);

			}
		});

		// Set EditText view to get user input
		alert.setView(view);

		alert.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Do nothing here. We override this button later to
						// change the close behaviour.
					}
				});

		alert.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

		final AlertDialog dialog = alert.create();
		showDialog(dialog);
		currentDialog = dialog;

		final Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String tempList = edittext.getText().toString();
				System.out.println("RUN!" + tempList);
				boolean changed = (tempList.equals(wordlist)) ? false : true;
				if (changed) {
					try {
						createNewPattern(tempList);

					} catch (Exception e) {
						Toast toast = Toast.makeText(getBaseContext(),
								"Invalid Format", Toast.LENGTH_SHORT);
						toast.show();
						edittext.requestFocus();
						return;
					}

					finishLoading();
				}
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
	}

	private void saveSettingDialog() {
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Enter Your Setting Name:");

		final EditText input = new EditText(this);
		input.setText("My Setting");
		input.requestFocus();
		input.selectAll();
		alert.setView(input);

		alert.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Do nothing here. We override this button later to
						// change the close behaviour.
					}
				});

		alert.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});
		final AlertDialog dialog = alert.create();
		dialog.show();
		currentDialog = dialog;

		Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String tempString = input.getText().toString();
				// An empty name, or one with a path separator that no preferences file can take,
				// keeps the dialog open with focus on the input.
				if (tempString.equals("") || tempString.contains(File.separator)) {
					Toast toast = Toast.makeText(getBaseContext(),
							"Invalid Name", Toast.LENGTH_SHORT);
					toast.show();
					input.requestFocus();
				} else {
					saveSetting("elsaro.wolf.preference." + tempString);
					Toast toast = Toast.makeText(getBaseContext(),
							"Settings saved!", Toast.LENGTH_SHORT);
					toast.show();
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}

			}
		});
	}

	/**
	 * Copies the reading options into a separate preferences file with the given name; loadSetting
	 * reads the same keys.
	 */
	protected void saveSetting(String myPrefName) {

		SharedPreferences myPref = getSharedPreferences(myPrefName,
				Context.MODE_PRIVATE);
		myPref.edit()

				.putBoolean("Single", single)
				.putBoolean("HaveTimer", haveTimer)
				.putBoolean("HavePunctuation", havePunctuation)
				.putBoolean("HaveTarget", haveTarget)
				.putBoolean("HaveAutoPause", haveAutoPause)
				.putBoolean("HaveHiding", haveHiding)
				.putBoolean("HaveMarker", haveMarker)
				.putBoolean("InfoPos", infoPosOriginal)
				.putInt("WPM_Max", WPM_Max)
				.putInt("WPM_interval", WPM_interval)
				.putInt("timeDelayCapital", timeDelayCapital)
				.putInt("timeDelayNumber", timeDelayNumber)
				.putInt("timeDelayBracket", timeDelayBracket)
				.putInt("timeDelayDash", timeDelayDash)
				.putInt("timeDelayPunc", timeDelayPunc)
				.putInt("timeDelayPause", timeDelayPause)
				.putInt("longwordDelay", longWordDelay)
				.putBoolean("isTotalTimer", isTotalTimer)
				.putInt("ORPPosL", orpPosL).putInt("ORPPosP", orpPosP)
				.putInt("FontSize", fontsize).putInt("FontType", fontType)

				.commit();

	}

	/**
	 * Lists the named settings files in the app's shared_prefs folder by their prefix, with the
	 * prefix and ".xml" removed and sorted ignoring case. The delete icon removes a file and hides
	 * its row, and picking a name loads it.
	 */
	private void loadSettingDialog() {
		String[] extraList = new String[] {};

		final File prefsdir = new File(getApplicationInfo().dataDir, "shared_prefs");
		if (prefsdir.exists() && prefsdir.isDirectory()) {

			FilenameFilter filter = new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					return filename
							.startsWith("elsaro.wolf.preference.");
				}

			};

			extraList = prefsdir.list(filter);
			if (extraList != null) {
				for (int i = 0; i < extraList.length; i++) {
					extraList[i] = extraList[i].replaceFirst(
							"^elsaro\\.wolf\\.preference\\.", "").replaceFirst(
							"\\.xml$", "");
				}
				Arrays.sort(extraList, String.CASE_INSENSITIVE_ORDER);
			} else {
				extraList = new String[] {};
			}
		}
		final String[] myList = extraList;

		ListAdapter adapter = new ArrayAdapter<String>(this,
				R.layout.file_list, myList) {
			@Override
			public View getView(int position, View convertView,
					final ViewGroup parent) {
				final String title = myList[position];

				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View rowView = inflater.inflate(R.layout.file_list,
						parent, false);

				TextView tVName = (TextView) rowView
						.findViewById(R.id.filelistFilename);
				ImageView imageView = (ImageView) rowView
						.findViewById(R.id.filelistIcon);

				imageView.setImageResource(R.drawable.ic_delete);
				tVName.setText(title);

				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						(new File(prefsdir, "elsaro.wolf.preference."
								+ title + ".xml")).delete();
						rowView.setVisibility(View.GONE);
					}

				});

				return rowView;
			}
		};

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Load My Setting");

		alert.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which is the position of the item clicked on the list
				loadSetting("elsaro.wolf.preference."
						+ myList[which]);

				Toast toast = Toast.makeText(getBaseContext(),
						"Settings loaded!", Toast.LENGTH_SHORT);
				toast.show();
			}
		});
		alert.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

		if (isActivityRunning) {
			currentDialog = alert.show();
		}
	}

	/**
	 * Reads a named settings file with the same defaults as setOptionPreference. It copies the
	 * values into the main "Paragraph" preferences, re-applies them to the views and menu, and
	 * rebuilds the word lists.
	 */
	protected void loadSetting(String myPrefName) {
		SharedPreferences myPrefs = this.getSharedPreferences(myPrefName,
				Context.MODE_PRIVATE);
		single = myPrefs.getBoolean("Single", false);

		haveTimer = myPrefs.getBoolean("HaveTimer", true);
		havePunctuation = myPrefs.getBoolean("HavePunctuation", true);
		haveTarget = myPrefs.getBoolean("HaveTarget", true);

		haveAutoPause = myPrefs.getBoolean("HaveAutoPause", true);
		haveHiding = myPrefs.getBoolean("HaveHiding", false);
		haveMarker = myPrefs.getBoolean("HaveMarker", false);
		infoPosOriginal = myPrefs.getBoolean("InfoPos", true);

		WPM_Max = myPrefs.getInt("WPM_Max", 1000);
		WPM_interval = myPrefs.getInt("WPM_interval", Math.min(WPM_Max, 50));

		timeDelayCapital = myPrefs.getInt("timeDelayCapital", 20);
		timeDelayNumber = myPrefs.getInt("timeDelayNumber", 20);
		timeDelayBracket = myPrefs.getInt("timeDelayBracket", 20);
		timeDelayDash = myPrefs.getInt("timeDelayDash", 30);
		timeDelayPunc = myPrefs.getInt("timeDelayPunc", 30);
		timeDelayPause = myPrefs.getInt("timeDelayPause", 40);
		longWordDelay = myPrefs.getInt("longwordDelay", 0);
		isTotalTimer = myPrefs.getBoolean("isTotalTimer", true);

		orpPosL = myPrefs.getInt("ORPPosL", 50);
		orpPosP = myPrefs.getInt("ORPPosP", 50);
		fontsize = myPrefs.getInt("FontSize", 50);
		fontType = myPrefs.getInt("FontType", 0);

		saveSetting("Paragraph");

		setOptionsProperties();
		setOrientation(isLandscape);
		supportInvalidateOptionsMenu();
		tVTime.setTypeface(null, Typeface.NORMAL);
		finishLoading();
		updateTime(0);
	}

	/**
	 * Compiles the word-splitting pattern. After optional opening punctuation, it tries each
	 * listed entry, then any run of word characters, then trailing punctuation and one optional
	 * space. Entries are tried first, so "e.g." stays one word instead of "e." and "g.". An
	 * invalid entry makes Pattern.compile throw before the list is saved.
	 */
	private void createNewPattern(String list) {

		String s = list.replaceAll("\\n+", "\n");
		s = s.replaceAll(" +", " ");
		reducedWordList = new ArrayList<String>(Arrays.asList(s.toLowerCase(
				Locale.getDefault()).split("\\s*\\n\\s*")));
		// A blank line is no entry; as "" it would be found in every word and drop all pauses.
		reducedWordList.remove("");
		StringBuilder sBuilder = new StringBuilder();
		// The leading class skips opening punctuation. (?iu) makes matching case-insensitive under
		// Unicode rules; the word characters are spelt out, as \w is ASCII-only on some hosts.
		sBuilder.append("(?iu)" + "[^\\p{L}\\p{M}\\p{Nd}_\\s]*(");

		for (String s1 : reducedWordList) {
			// An entry the generic word rule already matches whole is skipped, unless it has a
			// "*".
			if (!s1.equals("")
					&& (s1.contains("*") || !s1
							.matches("[^\\p{L}\\p{M}\\p{Nd}_\\s]*([\\p{L}\\p{M}\\p{Nd}_'\u2019]|\\d[\\.,]\\d)*[^\\p{L}\\p{M}\\p{Nd}_\\s]*[\\s]?"))) {
				// Escape regex characters, expand the wildcard, add a word
				// boundary after a trailing word character and allow any
				// whitespace for a space
				sBuilder.append(s1.replaceAll(
						"(\\[|\\\\|\\$|\\.|\\||\\?|\\+|\\(|\\)|\\[|\\{|\\]|\\})",
						"\\\\$1")
						.replaceAll("\\*",
										"[\\\\p{L}\\\\p{M}\\\\p{Nd}_'\u2019]*")
						.replaceAll("(?<=[\\p{L}\\p{M}\\p{Nd}_'\u2019])$",
										"\\\\b")
						.replaceAll(" ",
										"\\\\s*"));
				sBuilder.append('|');
			}
		}

		sBuilder.append("([\\p{L}\\p{M}\\p{Nd}_'\u2019]|\\d[\\.,'\u2019]\\d)*)[^\\p{L}\\p{M}\\p{Nd}_\\s\u2019']*[\\s]?");

		System.out.println("Pattern = " + sBuilder.toString());
		pattern = Pattern.compile(sBuilder.toString());
		
		wordlist = s;
		prefs.edit().putString("WordList", s).commit();
	}

	/**
	 * Stores the seven timing values in the main preferences.
	 */
	protected void saveDelayPreference() {
		prefs.edit().putInt("timeDelayCapital", timeDelayCapital)
				.putInt("timeDelayNumber", timeDelayNumber)
				.putInt("timeDelayBracket", timeDelayBracket)
				.putInt("timeDelayDash", timeDelayDash)
				.putInt("timeDelayPunc", timeDelayPunc)
				.putInt("timeDelayPause", timeDelayPause)
				.putInt("longwordDelay", longWordDelay).commit();

	}

    /**
     * Puts every display, timing and speed option back to its default and syncs the menu check
     * marks. Speed resets to maximum 1000, interval 50 and progress 9 (500 WPM); the theme resets
     * to light, orientation to landscape, and position to 50 %.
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

                        // setInfoPos toggles before applying, so starting from false leaves the
                        // default true.
                        infoPosOriginal = false;
                        setInfoPos();

                        fontsize = 50;
                        updateFont();

                        WPM_Max = 1000;
                        WPM_interval = 50;
                        setSeekbarMax();
                        seekBar.setProgress(9);

                        changeBG(DEFAULT_LIGHT_THEME); // light theme

                        prefs.edit().putInt("ColorPref", 1).commit();
                        setColors();
                        mainMenu.findItem(R.id.themeLight).setChecked(true);

                        single = false;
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
                        saveDelayPreference();

                        orpPosL = 50;
                        orpPosP = 50;
                        prefs.edit().putInt("ORPPosL", orpPosL).putInt("ORPPosP", orpPosP).commit();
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
     * Saves both speed limits and resizes the bar to match.
     */
    private void setSeekbarMax() {
        prefs.edit().putInt("WPM_interval", WPM_interval).commit();
        prefs.edit().putInt("WPM_Max", WPM_Max).commit();
        seekBar.setMax(seekbarMaxInt());
    }


    /**
     * Serialises the text with a "<<Page n>>" line before each page, so extractPage can rebuild
     * the mapping. E.g. mapping [0, 3] over five paragraphs gives "<<Page 1>>", p0 to p2, "<<Page
     * 2>>", p3, p4. It records the file name as the last loaded file. If memory runs out, a notice
     * is returned in place of the text.
     */
    private String saveTextWithPage() {
        String temp;

        try {

            int size = 0;

            for (int i = 0; i < paragraph.size(); i++) {
                size += paragraph.get(i).length() + 2;
            }

            // Capacity is the text length plus room for the markers, so the builder rarely grows.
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

            prefs.edit().putString(LAST_LOAD_FILE, currentFilename).commit();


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



    /**
     * Finds every occurrence of the term in every paragraph, ignoring case; each search resumes
     * after the previous match, so matches do not overlap. Hits are stored as [paragraph,
     * character index]. The dialog steps through them with arrows, and the jump goes to the hit's
     * paragraph at its first word.
     */
    void searchDialog(final String searchTerm) {
        View view;

        view = View.inflate(new ContextThemeWrapper(this,
                R.style.AppBaseTheme), R.layout.search_dialog, null);

        final ArrayList<int[]> searchArray = new ArrayList<int[]>();
        String paraText;
        int sPos;
        int sPara = 0;
        searchPos = 0;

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

        // No hits gives an alert and no dialog.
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
                updateArrows(bPrev, bNext, searchPos, searchArray.size());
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
                updateArrows(bPrev, bNext, searchPos, searchArray.size());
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
                        if (searchArray.get(searchPos)[0] != currentPara) {
                            currentPara = searchArray.get(searchPos)[0];
                            waitHandler.removeCallbacksAndMessages(null);
                            waitHandler.post(new Waiting(currentPara, 0, Waiting.NONE));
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
     * Joins lines broken inside a sentence: a newline followed by a lower-case letter becomes a
     * space. So does one after a lower-case letter, unless what follows looks like capitals
     * starting a new line of its own.
     */
    private String replaceBrokenLines(StringBuilder sssBuilder, String string) {
        return replaceAllByChunk(sssBuilder, string, "(\\n(?=[a-z])|(?<!([^a-z]|Mr\\.|Ms\\.|Mrs\\.|Dr\\.| [A-Z]\\.|[\\.?!][^\\w]{0,5}))\\n(?!([A-Z] |.)[A-Z]))", " ");
    }

    /**
     * Rejoins words hyphenated across a line break: "exam-" + newline + "ple" becomes "example".
     */
    private String replaceHyphenatedLines(StringBuilder sssBuilder,
                                          String string) {
        return replaceAllByChunk(sssBuilder, string, "-\\s*?\\n\\s*?", "");
    }

    /**
     * Text that starts with a page marker was saved by saveTextWithPage and only needs splitting;
     * other text is cleaned first. If cleaning runs out of memory, the raw text is split at lines
     * instead. The result is saved as "Essay", and the pages and time estimates are built.
     */
    private void parsedFromRawAndSave(String result, boolean fromText) {
        if (result.startsWith("<<Page")) {
            paragraph = new ArrayList<String>(Arrays.asList(result.split("\\n+")));
        } else {
            result = result.trim();
            try {
                result = parsedFromRaw(result, fromText);
                paragraph = new ArrayList<String>(Arrays.asList(result.split("\\n")));
            } catch (OutOfMemoryError e) {
                paragraph = new ArrayList<String>(Arrays.asList(result.split("\\s*?\\n\\s*")));
            }
        }

        if (paragraph.size() == 0) {
            paragraph.add("(no text)");
        } else {
            prefs.edit().putString("Essay", result).commit();
        }
        extractPage();

        totalTimeEstimate();

    }

    /**
     * Removes the "<<Page n>>" lines and records where each page starts. E.g. ["intro", "<<Page
     * 1>>", "a", "b", "<<Page 2>>", "c"] becomes ["intro", "a", "b", "c"] with mapping [0, 1, 3]:
     * text before the first marker gets a page of its own. Without markers the mapping is [0].
     */
    private void extractPage() {
        int pos = 0;
        pageParaMapping = new ArrayList<Integer>();
        while (pos <paragraph.size()) {
            if (paragraph.get(pos).matches("<<Page \\d+?>>")) {
                // Paragraphs before the first marker form a page of their own
                if (pageParaMapping.size() == 0 && pos > 0)
                    pageParaMapping.add(0);
                pageParaMapping.add(pos);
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
     * Collapses whitespace around each newline into one newline, so lines are trimmed and blank
     * lines vanish. For plain-text sources it then rejoins hyphenated and broken lines. A step
     * that runs out of memory is skipped, and an empty result becomes "(no text)".
     */
    private String parsedFromRaw(String result, boolean fromText) {
        StringBuilder sssBuilder = new StringBuilder(result.length());

        String s = replaceAllByChunk(sssBuilder, result, "\\s*?\\n\\s*", "\n");

        try {
            sssBuilder.setLength(0);
            if (fromText) {
                s = replaceHyphenatedLines(sssBuilder, s);
            }
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Not run 2");
        }

        try {
            sssBuilder.setLength(0);
            if (fromText) {
                s = replaceBrokenLines(sssBuilder, s);

            }
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Not run 3");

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
     * Shows a spinner the user cannot dismiss, and returns it so the caller can close it.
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
     * Keeps only the word lists within 500 paragraphs of the current one. countLoaded drops with
     * them, so the background task rebuilds them when they are needed again. process calls this
     * when it runs out of memory.
     */
    public void cleanUpMemory() {
        Log.e(TAG, "Clean Up Memory!");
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
     * Shows a dialog only while the activity is running, and remembers it so onPause can dismiss
     * it.
     */
    private void showDialog(AlertDialog dialog) {
        if (isActivityRunning) {
            dialog.show();
            currentDialog = dialog;
        }
    }

    /**
     * Runs replaceAll over pieces of about 100000 characters, each cut back to a space, so no
     * single regex pass holds the whole text. If a piece has no space, it is cut at the full size.
     * The same builder collects the output, so callers reset its length before each use.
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

    /**
     * Logs free and total heap memory and the free share.
     */
    public void DisplayMemory() { //print to see change
        DecimalFormat dFormat=new DecimalFormat("#.000");
        try {
            Runtime info = Runtime.getRuntime();
            long freeSize = info.freeMemory();
            long totalSize = info.totalMemory();
            double percentage = (double) freeSize / totalSize
                    * 100.0;
            Log.d(TAG, "Free Memory: " + freeSize + " of " + totalSize + " : " + dFormat.format(percentage)
                    + "% free!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one analytics event; value may be null.
     */
    void trackEvent(String category, String action, String label, Long value) {
        easyTracker.send(MapBuilder
                .createEvent(category,     // Event category (required)
                        action,  // Event action (required)
                        label,   // Event label
                        value)            // Event value
                .build()
        );
    }

    /**
     * The screen width changes with orientation, so the middle column's margins are recomputed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setAllTextMargin(-1);
    }

    /**
     * Page whose range holds the paragraph. The search starts at the page given as offset and
     * moves forward, and restarts from page 0 when that page begins after the paragraph. With [0,
     * 12, 30]: paragraph 12 gives 1, 35 from page 1 gives 2, and 5 from page 2 gives 0.
     */
    public int findPageFromMap(int para, int offset) {
        int pos;
        if (pageParaMapping.size()<2) {
            pos = 0;
        }else {
            pos = Math.min(offset, pageParaMapping.size() - 2);

            if (pageParaMapping.get(pos + 1) == para) {
                pos++;
            } else {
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
	
	
	/**
	 * Builds the word list of every paragraph into everyWords. It starts at currentPara, follows
	 * whatever paragraph the UI asks for through needLoad, and wraps around to 0 after the end.
	 * While the phone is not charging, it only works on paragraphs near the current one and stops
	 * when those are done; unPauseBPT starts it again later.
	 */
	class BackgroundProcessTask extends AsyncTask<Void, Integer, Void> {
		private ArrayList<String> tempParagraph; 
		private boolean updateTime=true,forceClose;
		private int size;

		@Override
		protected void onPreExecute() {
			forceClose = false;
			prefs.edit().putBoolean("ForceBPTClose", false).commit();
			needUpdateView = false;
			tempParagraph = paragraph;
			size = tempParagraph.size();
		}

		public void stopUpdateTime() {
			this.updateTime= false;
		}

		/**
		 * Progress 0 shows the paragraph the user was waiting for. Progress 1 means every
		 * paragraph's measured time is known: the times are summed into running totals, e.g. [70,
		 * 90, 40] gives [70, 160, 200] and a total of 200, and they replace the estimates.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			if(values[0]==0)
			{
				playButton.setClickable(true);
				UpdateParagraph(0);
			}
			if(values[0]==1)
			{
				countTime++;
				
				if(updateTime && size==paragraph.size() && !isCancelled())
				{
					// Turn the per-paragraph times into running totals
					for(int i=1;i<size;i++)tempTimeAccurate.set(i, tempTimeAccurate.get(i)+tempTimeAccurate.get(i-1));
					timeRemaining = tempTimeAccurate;
					totalTime = tempTimeAccurate.get(size-1);
					updateTime(0);
					if(isPageProcessReady) tVTime.setTypeface(null, Typeface.BOLD);
				}
			}
		}

		/**
		 * When stopped by the force-close flag, the task closes the activity that started it.
		 */
		@Override
		protected void onPostExecute(Void result) {
			Log.d(TAG,"Preloading Done! Wooha~");
			if(forceClose)
			{
				Log.d(TAG,"I Forced Closed LOL!");
				finish();
			}
		}
		
		@Override
		protected void onCancelled(){
			if(forceClose)
			{
				Log.d(TAG,"I Forced Closed LOL!");
				finish();
			}
		}

		/**
		 * When the paragraph just built is the one asked for, both indices move on, wrapping at
		 * the end. When the UI asked for another one meanwhile, or the build was abandoned, work
		 * jumps to needLoad. Paragraphs already built are skipped in the same way.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			currentLoad=currentPara;
			needLoad=currentLoad;
			while(currentLoad!=-1&& countLoaded<size &&!isCancelled())
			{
				if(currentLoad<size && everyWords.get(currentLoad)==null)
				{
					
						try
						{
							if(size==paragraph.size())everyWords.put(currentLoad, process());
						}
						catch(OutOfMemoryError e)
						{
							cleanUpMemory();
						}
					
				
					if(isCancelled())
						return null;
					
					if(everyWords.get(currentLoad)!=null)countLoaded++;
					
					if(currentLoad==needLoad && everyWords.get(currentLoad)!=null){
						if(needUpdateView)
						{
							currentWords=everyWords.get(currentLoad);
							needUpdateView=false;
							publishProgress(0);
						}
						needLoad++;
						currentLoad++;
						if(currentLoad>=size){currentLoad=0;needLoad=0;}
					}
					else
					{
						currentLoad=needLoad;
					}
				}
				else
				{
					needLoad++;
					currentLoad++;
					if(currentLoad>=size){currentLoad=0;needLoad=0;}
				}	
				if(countTime==size)publishProgress(1);	
				
				// On battery, the next target is the first unbuilt paragraph within 13 of the
				// current one, and -1 ends the loop.
				if(!isPhonePluggedIn(MainActivity.this)) currentLoad = notChargingLoadPara(size);
			}

			return null;
		}

		/**
		 * Cuts the paragraph at currentLoad into words with pattern. Each word's position is the
		 * running sum of word delays, including the sentence pauses. It abandons the paragraph
		 * (null) when cancelled or when the UI moves needLoad elsewhere. The paragraph's measured
		 * time is recorded the first time it is built.
		 */
		public ArrayList<ReadingPauseCalculator> process()
		{
			String para = tempParagraph.get(currentLoad);
			ArrayList<ReadingPauseCalculator> words = new ArrayList<ReadingPauseCalculator>();
			
			// Attaches brackets to the words inside them: a space goes before "(" or "[", spaces
			// after them are dropped, and the reverse happens for ")" and "]". E.g. "see ( page 4
			// ), now" becomes "see (page 4), now".
			para = para.replaceAll("([\\p{L}\\p{Nd}][^\\w\\s]+)([\\(\\[])", "$1 $2");
			para = para.replaceAll("([^\\w\\s]*)([\\(\\[])\\s*", " $1$2");
			para = para.replaceAll("\\s*([\\)\\]])([^\\w\\s]*)", "$1$2 ");

			para = para.replaceAll("\\s+"," ").trim();
			// An empty paragraph still gets one blank word so the view has something to show. It
			// counts as timed with a time of 0.
			if(para.length()==0)
			{
				words.add(new ReadingPauseCalculator(""));
				countTime++;
				if(currentLoad<tempTimeAccurate.size()) tempTimeAccurate.set(currentLoad, 0);
			}
			else
			{
				ReadingPauseCalculator newNode;
				Matcher matcher = pattern.matcher(para);
				String temp;

				int actualTime = 0;
				
				while (matcher.find() && currentLoad==needLoad && !isCancelled()) {
					// Checked on every word, so an earlier instance's task stops soon after a new
					// activity sets the flag.
					if(prefs.getBoolean("ForceBPTClose", false))
					{
						cancel(true);
						forceClose = true;
						continue;
					}
					
					temp = matcher.group();
					if(temp==null || temp.equals(""))continue;
					
					newNode = new ReadingPauseCalculator(temp);

					actualTime+=newNode.getDelay(true);
					
					if (newNode.isSentenceEnd()) actualTime+=timeDelayPause;
					newNode.setPosition(actualTime);
					words.add(newNode);
				}
				// The paragraph-end pauses are added as timeEstimate does, so measured and
				// estimated totals are comparable.
				actualTime+=(timeDelayPunc+timeDelayPause);

				if(isCancelled())
				{
					words=null;
				}
				else if(currentLoad!=needLoad){words = null;}
				else
				{
					// A paragraph with no matches still gets one blank word, so the display has
					// something to show.
					if(words.size()==0)words.add(new ReadingPauseCalculator(""));
				
					if(currentLoad<tempTimeAccurate.size() && tempTimeAccurate.get(currentLoad)==-1)
					{
						countTime++;
						tempTimeAccurate.set(currentLoad, actualTime);
					}
				}
			}
			
			return words;
		}
	}
	
	/**
	 * Fades out and disables every control and hides the action bar. Only the word display stays;
	 * the touch listener turns the next tap into stopFadeOut.
	 */
	public void startFadeOut()
	{
		View[] allView = {tVPara,tVPage,playButton,nextButton,ffButton,backButton,rewButton,progressBar,seekBar,WPM,findViewById(R.id.textView1),tVTime};
		View[] allText = {tVL,tVLL,tVM,tVR,tVRR};
		for(View v : allView)
		{
			v.startAnimation(fadeOut);
			v.setClickable(false);
		}
		seekBar.setEnabled(false);
		for(View v : allText) v.setClickable(false);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.hide(); 
		
		isHiding = true;
		mainLayout.setClickable(false);
	}
	
	/**
	 * Pauses and brings the controls back. The paragraph counter becomes clickable only when the
	 * whole text is loaded, because its jump dialog needs the complete list.
	 */
	public void stopFadeOut()
	{
		View[] allView = {tVPara,tVPage,playButton,nextButton,ffButton,backButton,rewButton,progressBar,seekBar,WPM,findViewById(R.id.textView1),tVTime};
		View[] allText = {tVL,tVLL,tVM,tVR,tVRR};
		
		changePause(true);
		for(View v : allView)
		{
			v.clearAnimation();
			if(v!=tVPara || isPageProcessReady) v.setClickable(true);
		}
		seekBar.setEnabled(true);
		for(View v : allText) v.setClickable(true);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.show(); 
		isHiding = false;
		buttonState();
	}
	
	/**
	 * The paragraph preview shows the current paragraph with its word highlighted, or the chosen
	 * one as plain text. The page preview shows up to five paragraphs of the page and "...", and a
	 * PreviewPageTask fetches them while pages are still loading.
	 */
	private void setParagraphDialogText(View paraView,TextView textview){
		if(paraView!=tVPage)
		{
			if(dialogPara==currentPara)
			{
				textview.setText(getSpanString());
			}
			else
			{
				textview.setText(paragraph.get(dialogPara));	
			}
		}
		else
		{
			if(isPageProcessReady)
			{
				int pos = pageParaMapping.get(dialogPara);
				String tempString = "";
				int posnext = (dialogPara==totalPages-1?paragraph.size():pageParaMapping.get(dialogPara+1));
				for(int i = pos;i<Math.min(pos+5, posnext);i++)
				{
					tempString+=paragraph.get(i)+"\n\n";
				}
				tempString+="...";
				textview.setText(tempString);
			}
			else
			{
				getPagePreview(dialogPara,textview);
			}
		}
	}
	
	/**
	 * Extension check with case counted, for the formats MobiFile reads.
	 */
	private boolean isKindle(final String fileName) {
		return (fileName.endsWith(".azw") || fileName.endsWith(".azw3") || fileName.endsWith(".mobi") || fileName.endsWith(".prc"));
	}
	
	/**
	 * Sets the window's button brightness by reflection: 0 turns the button lights off during
	 * playback, and -1 hands control back to the system. A failed lookup is only logged, and the
	 * attributes are still re-applied.
	 */
	private void setDimButtons(boolean dimButtons) {
		Window window = getWindow();
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		float val = dimButtons? 0 : -1;
		try {
			Field buttonBrightness = layoutParams.getClass().getField(
					"buttonBrightness");
			buttonBrightness.set(layoutParams, val);
		} catch (Exception e) {

			e.printStackTrace();
		}
		window.setAttributes(layoutParams);
	}
	
	
	/**
	 * Any index other than 0, 1 or 2 leaves the current typeface.
	 */
	private void changeFont(int font)
	{
		TextView[] allText = {tVL,tVLL,tVM,tVR,tVRR};
		for(TextView v : allText)
		{
			switch(font)
			{
			case 0:
				v.setTypeface(Typeface.DEFAULT);
				break;
			case 1:
				v.setTypeface(Typeface.SERIF);
				break;
			case 2:
				v.setTypeface(Typeface.MONOSPACE);
				break;
			}
		}
	}
	
	
	///Send and get json from endpoint
	private String postJson(String endpoint, JSONObject params)
			throws IOException {
		
		Log.i(TAG,"endpoint = "+endpoint);
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);  // Set the timeout in milliseconds.

		HttpPost httpPost = new HttpPost(endpoint);


		// Set up the header types needed to properly transfer JSON
		try {
			httpPost.setHeader("Content-Type", "application/json; charset=UTF-8");
			httpPost.setHeader("X-Accept", "application/json");
			StringEntity se = new StringEntity(params.toString(), "UTF-8");
			httpPost.setEntity(se);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// Execute POST
		HttpResponse response = httpClient.execute(httpPost);
		String responseString = EntityUtils.toString(response.getEntity());

		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode != HttpURLConnection.HTTP_OK) {
			if(statusCode == HttpURLConnection.HTTP_UNAUTHORIZED)
			{
				prefs.edit().putString("POCKET_ACCESS_TOKEN", null).commit();
			}
			throw new IOException("" + statusCode);
		}

		return responseString;
	}

	/**
	 * Reads the last battery broadcast: registerReceiver with a null receiver returns the sticky
	 * intent without registering anything. The phone counts as plugged in when charging or on USB
	 * or AC power.
	 */
	public static boolean isPhonePluggedIn(Context context) {
		Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		boolean batteryCharge = (status == BatteryManager.BATTERY_STATUS_CHARGING);

		int chargePlug = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		boolean usbCharge = (chargePlug == BatteryManager.BATTERY_PLUGGED_USB);
		boolean acCharge = (chargePlug == BatteryManager.BATTERY_PLUGGED_AC);
		return batteryCharge || usbCharge || acCharge;
	}
	
	/**
	 * Returns the first unbuilt paragraph among the current one and the next 12, and marks it as
	 * needed. It returns -1 when all are built or the end of the text comes first; e.g. at
	 * paragraph 100 of 105 with all five built, it returns -1.
	 */
	public int notChargingLoadPara(int size)
	{
		int pos = currentPara;
		for(int i=0;i<13;i++)
		{
			if(pos+i<size)
			{
				if(everyWords.get(pos+i)==null){needLoad = pos+i;return pos+i;}	
			}
			else
			{
				return -1;
			}
		}
		return -1;
	}
	
	/**
	 * Starts a new background task when the current one has finished or been cancelled, e.g. after
	 * it went idle on battery.
	 */
	@SuppressLint("NewApi")
	private void unPauseBPT()
	{
		if(BPT.getStatus()!=AsyncTask.Status.RUNNING)
		{
			BPT = new BackgroundProcessTask();
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				BPT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} 
			else
			{
				BPT.execute();
			}
		}
	}
	
	/**
	 * A tap on the timer switches between whole-text time and page time.
	 */
	public void switchChapterTime(View v){
		isTotalTimer=!isTotalTimer;
		prefs.edit().putBoolean("isTotalTimer", isTotalTimer).commit();
		updateTime(0);
	}
	
	//Google Drive Thing
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Without a resolution the client disconnects and the Play services error dialog is shown.
		// Otherwise the resolution screen opens, and its OK result reconnects through
		// onActivityResult.
		Log.i(TAG,"GoogleApiClient connection failed: " + result.toString());
		if (!result.hasResolution()) {
			if(mGoogleApiClient!=null)mGoogleApiClient.disconnect();
			GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this,0).show();
			return;
		}
		try {
			result.startResolutionForResult(this, REQUEST_CODE_RESOLUTION);
		} catch (IntentSender.SendIntentException e) {
			Log.e(TAG,"Exception while starting resolution activity", e);
		}
	}

	/**
	 * A requested logout clears the default account, disconnects and hides the logout item.
	 * Otherwise the login is recorded, and the picker opens, or the file picked earlier is
	 * downloaded.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		if(currentDialog!=null) currentDialog.dismiss();
		if(prefs.getBoolean("GoogleLogout", false))
		{
			prefs.edit().putBoolean("GoogleLogout", false).commit();
			if(mGoogleApiClient!=null && mGoogleApiClient.isConnected())
			{
				System.out.println("I run!"+mGoogleApiClient.toString());
				Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
				mGoogleApiClient.disconnect();
				prefs.edit().putBoolean("GoogleLogin", false).commit();
				mainMenu.findItem(R.id.menuLogoutGoogle).setVisible(false);
			}
		}
		else
		{
			if(!prefs.getBoolean("GoogleLogin", false))
			{
				prefs.edit().putBoolean("GoogleLogin", true).commit();
				mainMenu.findItem(R.id.menuLogoutGoogle).setVisible(true);	
			}
			if(mGoogleFileDriveId==null)
			{
				openGDriveFolder();
			}
			else
			{
				DriveFile file = Drive.DriveApi.getFile(mGoogleApiClient, mGoogleFileDriveId);
				new loadGDriveFile(file).start();
			}
		}
	}
	
	/**
	 * Opens the Drive file picker limited to these MIME types; the choice returns through
	 * onActivityResult with REQUEST_CODE_LOADER.
	 */
	private void openGDriveFolder()
	{
		String[] mimeType = {
				"text/plain","text/html","text/xml","application/type","application/pdf","application/octet-stream","application/zip","application/epub+zip","application/x-mobipocket-ebook","application/vnd.amazon.ebook"
		        };
		IntentSender intentSender = Drive.DriveApi
			.newOpenFileActivityBuilder()
			.setMimeType(mimeType)
			.build(mGoogleApiClient);
		try {
		    startIntentSenderForResult(
		    	intentSender, REQUEST_CODE_LOADER, null, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
		    Log.i(TAG,"Failed to launch file chooser.");
		}
	}
	
	@Override
	public void onConnectionSuspended(int cause) {}

	/**
	 * Browses storage for loading or saving. The folder is the top-level storage folder plus
	 * currentDirectory, and each move into or out of a folder is saved as "SubDir". In load mode a
	 * pick starts the loader for the file type; in save mode OK asks for a file name.
	 */
	private class FileLoader {

		private static final int DIALOG_LOAD_FILE = 1000;
		private ListAdapter adapter;
		private Context context;
		private String directory;
		private String[] mFileList;
		private File mPath;

		private String mChosenFile;
		private final String[] ROOT = { "/.." };
		private static final String TXT = ".txt";
		private static final String HTM = ".htm";
		private static final String HTML = ".html";
		private static final String PDF = ".pdf";
		private static final String EPUB = ".epub";
		private static final String FB2 = ".fb2";
		private static final String FB2ZIP = ".fb2.zip";
		private static final String AZW = ".azw";
		private static final String AZW3 = ".azw3";
		private static final String MOBI = ".mobi";
		private static final String PRC = ".prc";

		private boolean load;


		/**
		 * A null path, set when storage could not be read, leaves the list unloaded, and
		 * onCreateDialog then returns an empty dialog.
		 */
		private FileLoader(Context context,boolean load) {
			this.context = context;
			this.load = load;
			directory = currentDirectory;
			setPath(directory);
			if (mPath != null) loadFileList(mPath, load);

		}

		/**
		 * Lists folders first and then, in load mode only, readable files, each sorted ignoring
		 * case. "/.." is added below the root. Items drop the extension from known file names,
		 * while folders and .mobi-family files keep their full names.
		 */
		private void loadFileList(File mPath, boolean load) {
			if (mPath.exists()) {
				FilenameFilter filter = new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						File sel = new File(dir, filename);
						return sel.isDirectory();
					}
				};
				String[] directoryList = mPath.list(filter);

				if (directoryList != null) {
					Arrays.sort(directoryList, String.CASE_INSENSITIVE_ORDER);
				} else {
					directoryList = new String[0];
				}
				String[] filterList = new String[0];


				if (load) {
					FilenameFilter filters = new FilenameFilter() {
						@Override
						public boolean accept(File dir, String filename) {

							return filename.endsWith(TXT)
									|| filename.endsWith(HTM)
									|| filename.endsWith(HTML)
									|| filename.endsWith(PDF)
									|| filename.endsWith(EPUB)
									|| filename.endsWith(FB2)
									|| filename.endsWith(FB2ZIP)
									|| filename.endsWith(AZW)
									|| filename.endsWith(AZW3)
									|| filename.endsWith(MOBI)
									|| filename.endsWith(PRC);
						}
					};

					filterList = mPath.list(filters);
					if (filterList != null) {
						Arrays.sort(filterList, String.CASE_INSENSITIVE_ORDER);
					} else {
						filterList = new String[0];
					}
				}

				this.mFileList = concat(directoryList, filterList);
				if (!directory.equals("")) {
					mFileList = concat(ROOT, mFileList);
				}
			} else {
				mFileList = new String[0];
			}
			Item[] items = new Item[mFileList.length];
			//fill the list with file names and the appropriate icons.
			for (int i = 0; i < items.length; i++) {
				int c = mFileList[i].lastIndexOf('.');
				int picture;
				if (mFileList[i].endsWith(".txt")) {
					picture = R.drawable.ic_text_file_icon;
				} else if (mFileList[i].endsWith(".htm")
						|| mFileList[i].endsWith(".html")) {
					picture = R.drawable.ic_html_icon;
				} else if (mFileList[i].endsWith(".pdf")) {
					picture = R.drawable.ic_pdf_icon;
				} else if (mFileList[i].endsWith(".epub")) {
					picture = R.drawable.ic_epubzip;
				} else if (mFileList[i].endsWith(".fb2")
						|| mFileList[i].endsWith(".fb2.zip")) {
					c = mFileList[i].lastIndexOf(".fb2");
					picture = R.drawable.ic_fb2icon;
				} else if (isKindle(mFileList[i])) {
					picture = R.drawable.ic_kindle;
					c = mFileList[i].length();
				} else {
					picture = R.drawable.ic_folder_icon;
					c = mFileList[i].length();
				}

				items[i] = new Item(mFileList[i].substring(0, c), picture);

			}
			this.adapter = setUpAdapter(items);
		}

		/**
		 * Titles the list with the folder path. The file already open is ignored. "/.." goes up
		 * one level: "/Books/Sci" becomes "/Books", and "/Books" becomes "". Any other entry is a
		 * folder to enter, and the dialog reopens on the new folder.
		 */
		protected Dialog onCreateDialog(int id) {
			Dialog dialog = null;

			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			if (mFileList == null) {
				// File list has not been loaded.
				dialog = alert.create();
				return dialog;
			}
			switch (id) {
			case DIALOG_LOAD_FILE:
				if (load) alert.setTitle(getString(
                        R.string.choose_file_from,mPath.getAbsolutePath()));
				else 	alert.setTitle(getString(
						R.string.save_file_to,mPath.getAbsolutePath()));
				alert.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mChosenFile = mFileList[which];
						if (currentType != TYPE_LAST && currentFilename.equals(FileLoader.this
								.mPath.getAbsolutePath()+"/"+ mChosenFile)) {
							return;
						} else if (mChosenFile.endsWith(TXT)) {
							trackEvent("Load", "From File", "Text", null);
							new LoadFileTask(new File(mPath, mChosenFile))
									.execute();
						} else if (mChosenFile.endsWith(HTM)
								|| mChosenFile.endsWith(HTML)) {
							trackEvent("Load", "From File", "Html", null);
							File file = new File(mPath, mChosenFile);
							new LoadWebpageTask(false).execute(file
									.getAbsolutePath());
						} else if (mChosenFile.endsWith(PDF)) {
							trackEvent("Load", "From File", "PDF", null);
							new LoadPDFTask(new File(mPath, mChosenFile))
									.execute();
						} else if (mChosenFile.endsWith(EPUB)) {
							trackEvent("Load", "From File", "ePub", null);
							new LoadEPUBTask(new File(mPath, mChosenFile))
									.execute();
						} else if (mChosenFile.endsWith(FB2)
								|| mChosenFile.endsWith(FB2ZIP)) {
							trackEvent("Load", "From File", "FB2", null);
							new LoadFB2Task(new File(mPath, mChosenFile))
									.execute();
						} else if (isKindle(mChosenFile)){
							trackEvent("Load", "From File", "Kindle", null);
							new LoadKindleTask(new File(mPath, mChosenFile))
									.execute();
						} else if (mChosenFile.equals("/..")) {
							directory = directory.substring(0,
									directory.lastIndexOf('/',
                                            directory.length() - 2));
							currentDirectory = directory;
							prefs.edit().putString("SubDir", directory)
									.commit();
							setPath(directory);
							loadFileList(mPath, load);
							onCreateDialog(DIALOG_LOAD_FILE);
						} else {
							directory = directory + "/" + mChosenFile;
							currentDirectory = directory;
							prefs.edit().putString("SubDir", directory)
									.commit();
							setPath(directory);
							loadFileList(mPath, load);
							onCreateDialog(DIALOG_LOAD_FILE);

						}
					}
				});

				break;
			}
			alert.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {}});
			if (!load) alert.setPositiveButton("OK",new DialogInterface.OnClickListener()
			    {public void onClick(DialogInterface dialog, int which){
				saveFileDialog();
				}});


			if (isActivityRunning) {
                dialog = alert.show();
                currentDialog = dialog;
            }
			return dialog;
		}

		public void setmChosenFile(String mChosenFile) {
			this.mChosenFile = mChosenFile;
		}


		/**
		 * Climbs from the external storage folder to the folder just below "/", e.g.
		 * "/storage/emulated/0" gives "/storage", and opens dir there. A missing folder falls back
		 * to that root and clears the saved folder. Errors show a message and leave mPath null.
		 */
		private void setPath(String dir) {


			try {
				File tempPath = Environment.getExternalStorageDirectory();
				while (tempPath.getParent() != null && !tempPath.getParent().equals("/")) {
				    tempPath = new File(tempPath.getParent());
				    System.out.println(tempPath.getAbsolutePath());
				}

				mPath = new File(tempPath, dir);
				if (!mPath.exists()) {
					mPath = tempPath;
					directory = "";
					prefs.edit().putString("SubDir", "").commit();
				}
				mPath.mkdirs();
			} catch (Exception ex) {
				sendException(ex);
				showSimpleAlertDialog(context.getString(
						R.string.cannot_load_from_storage), "", false);
				this.mPath = null;
			}

		}


		private String[] concat(String[] A, String[] B) {
			int aLen = A.length;
			int bLen = B.length;
			String[] C = new String[aLen + bLen];
			System.arraycopy(A, 0, C, 0, aLen);
			System.arraycopy(B, 0, C, aLen, bLen);
			return C;
		}

		/**
		 * Asks for a name for the new text file, defaulting to "Text_" plus the date and time.
		 * Only word characters, dots, dashes and spaces are allowed, and no "..". A valid name
		 * starts SaveTextTask in the current folder.
		 */
		private void saveFileDialog() {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyyMMdd_HHmmss", Locale.US);
			String date = dateFormat.format(new Date());
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle(R.string.save_file_as);

			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			android.view.ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			ll.setLayoutParams(params);

			final EditText input = new EditText(context);
			input.setText("Text_" + date);
			input.requestFocus();
			input.selectAll();

			TextView tv1 = new TextView(context);
			tv1.setText(".txt");
			ll.addView(input);
			ll.addView(tv1);

			alert.setView(ll);


			alert.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});

			alert.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			final AlertDialog dialog = alert.create();
			dialog.show();
			currentDialog = dialog;
			// override the OK button so the dialog stays open on an invalid filename

			Button okButton =  dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			okButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String tempString = input.getText().toString() + ".txt";

					if (!tempString.matches(".*[^\\w\\.\\-\\_ ].*") && !tempString.matches(".*\\.\\..*")) {
						File file = new File(mPath, tempString);
						new SaveTextTask(file).execute();
						if (dialog.isShowing())
							dialog.dismiss();
					} else {
                        Toast.makeText(getBaseContext(),
                                R.string.filename_contains_invalid_characters
                                , Toast.LENGTH_SHORT).show();
                        input.requestFocus();
                    }

				}
			});
		}
		/**
		 * Rows show the name and type icon. For .mobi-family files the title comes from the file
		 * itself. A row of a DRM-protected file is greyed out and made clickable, so it takes the
		 * tap itself and the list does not pick it.
		 */
		private ListAdapter setUpAdapter(final Item[] items) {

			ListAdapter adapter = new ArrayAdapter<Item>(MainActivity.this,
					R.layout.file_list, items) {


				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					Item item = items[position];
					String title = item.text;

					LayoutInflater inflater = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View rowView = inflater.inflate(
							R.layout.file_list, parent, false);
					TextView tVName = (TextView) rowView
							.findViewById(R.id.filelistFilename);
					ImageView imageView = (ImageView) rowView
							.findViewById(R.id.filelistIcon);

					if (isKindle(item.toString())) {
						MobiFile mobiReader = null;
						try {
							mobiReader = new MobiFile(new File(mPath, item.toString()), null);
							title = mobiReader.getTitle();
						} catch (Exception e){
						}
						if (title.equals("")) title = item.text;
						if (mobiReader != null && mobiReader.hasDrm()) {
							imageView.setImageResource(R.drawable.ic_drm);
							tVName.setTextColor(Color.LTGRAY);

							rowView.setClickable(true);
							rowView.setFocusable(true);
						} else imageView.setImageResource(item.icon);
					} else imageView.setImageResource(item.icon);
					tVName.setText(title);



					return rowView;
				}
			};
			return adapter;
		}
	}

	// The Pocket server's address is a setting (system property), by default the real one.
	private static String pocketUrl(String path) {
		return System.getProperty("speedreading.pocket.url", "https://getpocket.com") + path;
	}

	//Handle Pocket stuff
	private class HandlePocket{

		private String requestToken;

		HandlePocket(){
			this.requestToken = prefs.getString("POCKET_REQUEST_TOKEN",null);
		}
		private final String URL_AUTHORIZE = pocketUrl("/auth/authorize");
		private final String URL_V3_AUTHORIZE = pocketUrl("/v3/oauth/authorize");
		private final String URL_V3_REQUEST = pocketUrl("/v3/oauth/request");
		public void intentHandling(){
	        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
	            @Override
	            protected Boolean doInBackground(Void... params) {

	            	try
	            	{
	            		getAccessToken(requestToken);
	            	} catch(Exception ex){
	            		return false;
	            	}
	            	return true;

	            }

	            @Override
	            protected void onPostExecute(Boolean result) {
	            	if (result == false){
		               showSimpleAlertDialog("Pocket App Error", 
                               getString(R.string.auth_pocket), false);
		            } else{
		            	// Constructing a PocketLoader fetches the list and shows it.
		            	new PocketLoader(MainActivity.this);
		            }
	            }
	        };
	        task.execute((Void) null);
	        new LoadStringTask(null,LoadStringTask.LAST).execute(new String[0]);

		}

	    /**
	     * Stores the username and access token on success; any failure becomes a RuntimeException,
	     * which intentHandling's task turns into an error dialog.
	     */
	    protected void getAccessToken(String requestToken) {
	        String url = URL_V3_AUTHORIZE;
	        JSONObject param = new JSONObject();
	        try {
	            param.put("consumer_key", GETPOCKET_API_KEY);
	            param.put("code", requestToken);
	            String response = postJson(url, param);
	            JSONObject respJson = new JSONObject(response);
	            String accessToken = respJson.getString("access_token");
	            String username = respJson.getString("username");
	            prefs.edit().putString("POCKET_USERNAME", username).
                        putString("POCKET_ACCESS_TOKEN", accessToken).commit();
	            Log.d(TAG, "accessToken received");
	            Log.d(TAG, "username = " + username);
	        } catch (Exception e) {
	            throw new RuntimeException("Error connecting to Pocket Server.");
	        }
	    }

	    /**
	     * Asks the server for a request token bound to the app's redirect URI.
	     */
	    private String getRequestToken() {
	        String url = URL_V3_REQUEST;
	        JSONObject param = new JSONObject();
	        try {
	            param.put("consumer_key", GETPOCKET_API_KEY);
	            param.put("redirect_uri", "pocketapp27487://authorizationFinished");
	            String response = postJson(url, param);
	            JSONObject respJson = new JSONObject(response);
	            String requestToken = respJson.getString("code");
	            return requestToken;
	        } catch (Exception e) {
	            throw new RuntimeException("Error connecting to Pocket Server.");
	        }
	    }

	    /**
	     * Appends the token and redirect URI as a query string, e.g.
	     * "?request_token=…&redirect_uri=…", to the authorise address.
	     */
	    private void startOauthActivity(String requestToken) {
	        Uri.Builder builder = new Uri.Builder();
	        builder.appendQueryParameter("request_token", requestToken);
	        builder.appendQueryParameter("redirect_uri", "pocketapp27487://authorizationFinished");
	        String queryString = builder.build().toString();

	        // The Pocket authorization page is opened in the default browser.
	        String url = URL_AUTHORIZE;
	        Intent intent = new Intent();
	        intent.setAction(Intent.ACTION_VIEW);
	        intent.setData(Uri.parse(url + queryString));
	        startActivity(intent);

	        // After authorizing, the user is redirected back to this app
	        // through the redirect_uri to finish the process.
	    }


	    private void startOAuth() {
	        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
	            @Override
	            protected Void doInBackground(Void... params) {
	                String requestToken = getRequestToken();
	                prefs.edit().putString("POCKET_REQUEST_TOKEN",requestToken).commit();
	                startOauthActivity(requestToken);
	                return null;
	            }
	        };
	        task.execute((Void) null);
	    }

	}

	/**
	 * File list entry: the name shown and its icon. toString returns the name, so lookups such as
	 * isKindle and new File(mPath, item.toString()) use it.
	 */
	public static class Item {
        public final String text;
        public final int icon;

        public Item(String text, Integer icon) {
            this.text = text;
            this.icon = icon;
        }

        @Override
        public String toString() {
            return text;
        }
    }

	/**
	 * Steps through words while the user drags on the paused display, at most one step per 20 ms.
	 * A drag to the right by more than a twentieth of the width goes back one word, and a drag to
	 * the left by more than a thirtieth goes forward; with a width of 1080 that is 54 and 36 px.
	 */
	private class GestureListener extends
			GestureDetector.SimpleOnGestureListener {
		private float downX = -1f;
		private float lastStepX = -1f;

		long lasttime;

		/**
		 * Used for the swipe thresholds; it is replaced by the real display width at the first
		 * word step.
		 */
		int width = 1280;

		@SuppressLint("NewApi")
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if (e1 != null && e2 != null && currentWords != null
                    && currentWords.size() != 0) {
				// A new gesture is recognised by a changed down-event X. lastStepX then holds
				// the X where the last word step happened.
				if (e1.getRawX() != downX) {
					this.downX = e1.getRawX();
					this.lastStepX = e2.getRawX();
					lasttime = System.currentTimeMillis();
				}
				if (System.currentTimeMillis() - lasttime > 20) {
					haveScrolled = true;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
						Point size = new Point();
						getWindowManager().getDefaultDisplay().getSize(size);
						width = size.x;
					} else {
						width = getWindowManager().getDefaultDisplay().getWidth();
					}
					lasttime = System.currentTimeMillis();
					if (e2.getRawX() - lastStepX > width / 20) {
						currentPos = Math.max(currentPos - 1, 0);
						lastStepX = e2.getRawX();
						isEmpty = false;
						updateText();
					} else if (lastStepX - e2.getRawX() > width / 30) {
						// The upper bound can be one past the last word; updateText clamps it.
						currentPos = Math.min(currentPos + 1, currentWords.size());
						lastStepX = e2.getRawX();
						isEmpty = false;
						updateText();
					}
				}
				endOfText();
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Lists the e-book files in that app's folder by title, read from each file, and marks
	 * DRM-protected files. Files that fail to open are left out, and the list is sorted by title.
	 * A pick starts LoadKindleTask.
	 */
	private class KindleLoader {
		private ListAdapter adapter;
		private File mKindlePath;
		private Context context;
		ArrayList<KindleItem> items;

		private KindleLoader(Context context) {
			this.context = context;
			mKindlePath = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.amazon.kindle/files");
			if (mKindlePath!=null) {
				loadKindleList();
			}
		}

		private void loadKindleList() {
			String[] mFileList = null;
			if (mKindlePath.exists()) {
				FilenameFilter filter = new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						return isKindle(filename);
					}
				};
				mFileList = mKindlePath.list(filter);
			}
			if (mFileList == null) {
				mFileList = new String[0];
			}
			items = new ArrayList<KindleItem>();
			for (int i = 0; i < mFileList.length; i++) {
				try {
					KindleItem item = new KindleItem(new File(mKindlePath,
							mFileList[i]));
					items.add(item);
				} catch (Exception e) {

				} catch (Error e) {

				}
			}
			Collections.sort(items, new Comparator<KindleItem>() {

				@Override
				public int compare(KindleItem lhs, KindleItem rhs) {
					return lhs.title.compareTo(rhs.title);
				}
			});
			adapter = new KindleArrayAdapter(context, items);
		}

		private class KindleItem {
			public String title;
			public int icon;
			public File mPath;
			public boolean DRM;

			/**
			 * Opens the file once to read the title and the DRM flag, which choose the icon.
			 */
			public KindleItem(File path) throws IOException {
				mPath = path;
				MobiFile myMobiReader = new MobiFile(mPath, null);
				title = myMobiReader.getTitle();
				DRM = myMobiReader.hasDrm();
				if (DRM) {
					icon = R.drawable.ic_drm;
				} else {
					icon = R.drawable.ic_kindle;
				}
			}
		}

		/**
		 * DRM rows are greyed and made clickable, so they take the tap and the dialog does not
		 * load them.
		 */
		private class KindleArrayAdapter extends ArrayAdapter<KindleItem> {
			private final Context context;
			private final ArrayList<KindleItem> books;

			public KindleArrayAdapter(Context context, ArrayList<KindleItem> items) {
				super(context, R.layout.file_list, items);
				this.context = context;
				books = items;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				KindleItem item = books.get(position);
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View rowView = inflater.inflate(R.layout.file_list, parent,
						false);
				TextView tVName = (TextView) rowView
						.findViewById(R.id.filelistFilename);
				ImageView imageView = (ImageView) rowView
						.findViewById(R.id.filelistIcon);
				tVName.setText(item.title);
				imageView.setImageResource(item.icon);
				if (item.DRM) {
					tVName.setTextColor(Color.LTGRAY);	
					rowView.setClickable(true);
					rowView.setFocusable(true);
				}
				return rowView;
			}
		}

		public void onCreateDialog() {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			if (items!=null) {
				alert.setTitle(getString(R.string.myKindle));
				alert.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						trackEvent("Load", "From File","Kindle",null);
						new LoadKindleTask(items.get(which).mPath).execute();
					}
				});
				alert.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						});
				if (isActivityRunning) {
					Dialog dialog = alert.show();
					currentDialog = dialog;
				}
			}
		}
	}



	/**
	 * Loads an EPUB one spine item per page. The whole book is read, and pages are then parsed
	 * starting at the saved page and following needLoadPage. The first page parsed is shown
	 * straight away with its saved page-relative position. Once all pages are in, postprocess
	 * joins them into one list with a page mapping.
	 */
	class LoadEPUBTask extends AsyncTask<Void, Integer, Void> {
		AlertDialog dialog;
		File mPath;
		Book book;
		EpubReader epubReader = new EpubReader();
		Spine spine;
		InputStream is;
		BufferedReader reader;
		Resource res;
		ArrayList<String> tempParagraph=null;
		ArrayList<Integer> tempPage=null;
		int loadCount=0;
		private int currentLoadPage;
		private volatile boolean firstPageShown;

		public LoadEPUBTask(File mPath) {
			this.mPath = mPath;
		}

		@Override
		protected void onPreExecute() {
			tVPara.setText(getString(R.string.preparing, getString(R.string.epub)));
			tVPara.setClickable(false);
			dialog = loadDialog(getString(R.string.preparing, getString(R.string.epub)));
			// The previous loader is cancelled; when that succeeds, its title is dropped.
			if (currentlyRunning!=null) {
				if (currentlyRunning.cancel(true)) {
					currentTitle = "";
				}
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try{
				prepare();
			} catch (FileNotFoundException e) {
				showSimpleAlertDialog(getString(R.string.file_not_found),
						"",false);
				dialog.dismiss();				
				this.cancel(true);
			} catch (Exception e) {
				sendException(e);
				showSimpleAlertDialog(getString(R.string.error_loading, getString(R.string.epub)),
						getString(R.string.unable_to_load_this, getString(R.string.epub)),false);
				dialog.dismiss();
				this.cancel(true);
			} catch (OutOfMemoryError e) {
				showSimpleAlertDialog(getString(R.string.out_of_memory),
						getString(R.string.unable_to_load_this, getString(R.string.epub)),false);
				dialog.dismiss();
				this.cancel(true);
			} catch (Error e) {
				showSimpleAlertDialog(getString(R.string.error_loading, getString(R.string.epub)),
						getString(R.string.unable_to_load_this, getString(R.string.epub)),false);
				dialog.dismiss();
				this.cancel(true);
			}
			// Only a book that opened becomes the owner: earlier tasks and the background task
			// stop, and page-relative mode starts (converted false).
			if (!isCancelled()) {
				if (currentlyRunning!=null) {
					currentlyRunning.cancel(true);
				}
				destroyBPTask();
				currentlyRunning = this;
				isPageProcessReady = false;
				converted=false;
				loadSyncedPosition(mPath.getAbsolutePath(), book.getTitle());
				currentPage=prefs.getInt(mPath.getAbsolutePath() + PAGE,0);
				
				textWithPage = new ConcurrentHashMap<Integer, ArrayList<String>>();	// read by the UI thread
				try{
					reading();
				} catch (Exception e) {
					sendException(e);
					showSimpleAlertDialog(getString(R.string.error_loading, getString(R.string.epub)),
							getString(R.string.loading_suspended),false);
				} catch (OutOfMemoryError e) {
					showSimpleAlertDialog(getString(R.string.out_of_memory),
							getString(R.string.loading_suspended),false);
				} catch (Error e) {
					showSimpleAlertDialog(getString(R.string.error_loading, getString(R.string.epub)),
							getString(R.string.loading_suspended),false);
				}
				// The first page is shown (onProgressUpdate) before the pages are joined.
				while (loadCount>0 && !firstPageShown && !isCancelled()) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}
				}
				// A newer loader may have taken over meanwhile; then the pages are not joined.
				if (currentlyRunning==this) {
					postprocess();
				}
			}
			return null;
		}

		/**
		 * values[0] is the page just parsed and values[1] the count so far. The first page to
		 * arrive, count 1, becomes the reading text at the saved position. The label shows count
		 * over total, e.g. 3 of 12 gives 25.00 %.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			if (values[1]==1) {
				paragraph = textWithPage.get(values[0]);
				if (paragraph !=null) {
					if (paragraph.size()!=0) {
					currentType = TYPE_EPUB;
					currentFilename = mPath.getAbsolutePath();
					currentPara = prefs.getInt(currentFilename + PARA, 0);
					currentPos = prefs.getInt(currentFilename + POS, 0);
					isEmpty = prefs.getBoolean(currentFilename + EMPTY, false);
					Toast toast = Toast.makeText(getBaseContext(),
							getString(R.string.load_from, mPath.getAbsolutePath()), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.show();
					finishLoading();
					finishLoadingUI();
					tVPara.setClickable(false);
					changePause(true);
					}
				}
				firstPageShown = true;
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			DecimalFormat dFormat = new DecimalFormat("0.00");
			tVPara.setText(getString(R.string.loading_file, getString(R.string.epub)) + dFormat.format(
					(values[1]*100.0)/(totalPages)) + "%");
		}

		private void prepare() throws IOException{
			// The reader takes the whole book into memory, so the file closes after it
			FileInputStream in = new FileInputStream(mPath.getAbsolutePath());
			try {
				book = epubReader.readEpub(in);
			} finally {
				in.close();
			}
			spine = book.getSpine();
		}

		/**
		 * Joins the pages and turns per-page paragraph counts into first indices: [3, 5, 2] gives
		 * running totals [3, 8, 10], the last is dropped and 0 is put in front, giving [0, 3, 8].
		 * A page never parsed gives one line saying so, which matches its count of 1. The
		 * page-relative paragraph is then made absolute.
		 */
		private void postprocess() {
			tempParagraph = new ArrayList<String>();
			// tempPage holds this book's pages; totalPages still counts the last book's when its
			// spine is empty.
			for (int i=0; i<tempPage.size(); i++) {
				if (textWithPage.get(i)!=null) {
					tempParagraph.addAll(textWithPage.get(i));
				} else {
					tempParagraph.add("(Page Not Loaded)");
				}
				if (i>0) {
					tempPage.set(i, tempPage.get(i)+tempPage.get(i-1));
				}
			}
			if (tempPage.size()>0) {
				tempPage.remove(tempPage.size() - 1);
			}
			tempPage.add(0, 0);
			isPageProcessReady =true;
			if (tempParagraph!=null) {
				if (tempParagraph.size()!=0) {
					paragraph = tempParagraph;
					pageParaMapping = tempPage;
					prefs.edit().putString("Essay", saveTextWithPage()).commit();
					if (!converted) {
						currentPara = pageParaMapping.get(currentPage) + currentPara;
						converted=true;
					}
					finishLoading();
				}
			}
		}

		/**
		 * Records one paragraph count per spine item and parses items until all are in. An empty
		 * spine throws, and doInBackground reports the load as suspended. After each item it goes
		 * to the requested page, or to the next one, wrapping to 0.
		 */
		private void reading() throws IOException {
			List<SpineReference> temp = spine.getSpineReferences();
			currentTitle = book.getTitle();

			currentLoadPage = currentPage;
			needLoadPage = currentLoadPage;
			tempPage = new ArrayList<Integer>();
			if (temp.size()>0) {
				totalPages = temp.size();
				for (int k=0; k<totalPages; k++) {
					tempPage.add(1);
				}
			} else {
				throw new IOException();
			}
			while (loadCount<totalPages && !isCancelled()) {
				if (textWithPage.get(currentLoadPage)!=null) {
					currentLoadPage++;
					if (currentLoadPage>=totalPages) {
						currentLoadPage=0;
					}
					needLoadPage = currentLoadPage;
				} else {
					if (currentLoadPage==0) {
						// The first item keeps its <title> text, since parsing removes titles only
						// for the others.
						tempParagraph = new ArrayList<String>(Arrays.asList(parsing(readOnePage(spine, currentLoadPage), false).split("\\n")));
					} else {
						tempParagraph = new ArrayList<String>(Arrays.asList(parsing(readOnePage(spine, currentLoadPage), true).split("\\n")));
					}
					if (tempParagraph.size()==0) {
						tempParagraph.add("(no text)");
					}
					tempPage.set(currentLoadPage, tempParagraph.size());
					textWithPage.put(currentLoadPage, tempParagraph);
					publishProgress(currentLoadPage, loadCount + 1);
					loadCount++;
					if (currentLoadPage!=needLoadPage) {
						currentLoadPage = needLoadPage;
					} else {
						currentLoadPage++;
						if (currentLoadPage>=totalPages) {
							currentLoadPage =0;
						}
						needLoadPage = currentLoadPage;
					}
				}
			}
		}

		/**
		 * Reads spine item i line by line; a cancel stops the read and returns "".
		 */
		private String readOnePage(Spine spine, int i) throws IOException{
			StringBuilder result = new StringBuilder();
			String temp;
			res = spine.getResource(i);
			is = res.getInputStream();
			reader= new BufferedReader(new InputStreamReader(is));
			while((temp = reader.readLine())!=null) {
				if (isCancelled()) {
					break;
				}
				result.append(temp + "\n");
			}

			if (isCancelled()) {
				is.close();
				return "";
			} 
			is.close();
			reader.close();
			return result.toString();
		}

		/**
		 * Closes the dialog and, if still the owner, refreshes the timer and the paragraph
		 * counter, or reports that nothing was loaded.
		 */
		@Override
		protected void onPostExecute(Void result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (currentlyRunning==this) {
				tVTime.setTypeface(null, Typeface.NORMAL);
				if (paragraph==null || paragraph.size()==0){
					showSimpleAlertDialog(getString(R.string.error), getString(R.string.nothing_is_loaded), false);
				}  else {
					updateTime(0);
					tVPara.setClickable(true);
					setParaText();
				}
			}
		}

		/**
		 * Marks the text as complete, so tasks waiting for a page stop waiting.
		 */
		@Override
		protected void onCancelled() {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (currentlyRunning==this) {
				isPageProcessReady=true;
				tVTime.setTypeface(null, Typeface.NORMAL);
				if (paragraph==null || paragraph.size()==0){
				} else {
					updateTime(0);
					tVPara.setClickable(true);
					setParaText();
				}
			}
		}

		/**
		 * Strips comments, style and script blocks (and titles when removeTitle is set) and
		 * images. A space goes before each link so linked words do not merge. The HTML becomes
		 * plain text and is cleaned without joining lines.
		 */
		private String parsing(String result, boolean removeTitle) {
			if (result=="") {
				return "";
			}
			if (removeTitle) {
				result = result.replaceAll("(?s)<\\!\\-\\-.*?\\-\\->", ""); // strip comments
				result = result.replaceAll("(?s)<\\s*(style|script|noscript|title).+?\\/\\1\\s*>", ""); // strip style and script elements
				result = result.replaceAll("<\\s*a", " <a"); // (for links)
				result = result.replaceAll("(?s)<\\s*img.+?>", ""); // removes image
			} else {
				result = result.replaceAll("(?s)<\\!\\-\\-.*?\\-\\->", ""); // strip comments
				result = result.replaceAll("(?s)<\\s*(style|script|noscript).+?\\/\\1\\s*>", ""); // strip style and script elements
				result = result.replaceAll("<\\s*a", " <a"); // (for links)
				result = result.replaceAll("(?s)<\\s*img.+?>", ""); // removes image
			}
			result = Html.fromHtml(result).toString();
			result = parsedFromRaw(result, false);
			return result;
		}



	}

    /**
     * Loads an FB2 file, or the first entry of a zipped one, and turns it into text with page
     * markers. LoadStringTask then parses it with the file path, so the saved position is
     * restored.
     */
    class LoadFB2Task extends AsyncTask<Void, Integer, String> {
        private File mPath;
        // Number of leading bytes searched for the XML encoding declaration
        private final int MAX_XMLINFO_SIZE = 80;
        LoadFB2Task(File path) {
            mPath = path;
        }
        @Override
        protected void onPreExecute() {
            if(currentlyRunning != null)
                currentlyRunning.cancel(true);
            currentlyRunning = this;
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            DecimalFormat dFormat = new DecimalFormat("#.00");
            tVPara.setText(getString(R.string.loading_file, getString(R.string.fb2)) + dFormat.format(values[0] / 100.0) + "%");
        }
        /**
         * Hands the text to LoadStringTask with the path; the FB2 type keeps the title that parse
         * set.
         */
        @Override
        protected void onPostExecute(String output) {
            currentlyRunning = null;
            if(isCancelled())
                return;
            new LoadStringTask(output, LoadStringTask.FB2).execute(mPath.getAbsolutePath());
        }
        @Override
        protected void onCancelled() {
            // A newer load that cancelled this one owns the screen and the record
            if(currentlyRunning != this)
                return;
            currentlyRunning = null;
            if(paragraph != null)
                setParaText();
            else new LoadStringTask(null, LoadStringTask.LAST).execute();
        }
        @Override
        protected String doInBackground(Void... params) {
            return loadFile(mPath);
        }
        /**
         * File errors, other exceptions and running out of memory each show their own message and
         * cancel the task. The streams are closed in finally in every case.
         */
        private String loadFile(File mPath) {
            ZipFile zipFile = null;
            InputStream input = null;
            try {
                if(mPath.getAbsolutePath().endsWith(".zip")) {
                    zipFile = new ZipFile(mPath);
                    ZipEntry entry = zipFile.entries().nextElement();
                    input = zipFile.getInputStream(entry);
                } else {
                    input = new FileInputStream(mPath);
                }
                String xml = readInputStream(input);
                input.close();
                if(zipFile != null)
                    zipFile.close();
                return parse(xml);
            } catch (FileNotFoundException e) {
                showSimpleAlertDialog(getString(R.string.file_not_found),"",false);
                cancel(true);
            } catch (Exception e) {
                sendException(e);
                showSimpleAlertDialog(getString(R.string.error_loading, getString(R.string.fb2)),e.toString(),false);
                cancel(true);
            } catch (OutOfMemoryError e) {
                showSimpleAlertDialog(getString(R.string.out_of_memory),getString(R.string.not_enough_memory),false);
                cancel(true);
            } finally {
                try {
                    if(input != null)
                        input.close();
                    if(zipFile != null)
                        zipFile.close();
                } catch (IOException e) {
                }
            }
            return "";
        }
        /**
         * Reads all bytes, then decodes them with the encoding named in the XML declaration.
         */
        private String readInputStream(InputStream input) throws IOException {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[16384];
            int nRead;
            while ((nRead = input.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            buffer.flush();
            byte[] byteArray = buffer.toByteArray();
            return new String(byteArray,getXmlEncoding(byteArray));
        }
        /**
         * The first 80 bytes are read one character per byte, which is enough to find
         * encoding="…". No declaration throws, and loadFile reports an error.
         */
        private String getXmlEncoding(byte[] byteArray) throws IOException {
            String xmlHeader = new String(byteArray, 0, MAX_XMLINFO_SIZE, "ISO-8859-1");
            Matcher matcher = Pattern.compile("(?i).*encoding=[\"\'](.*?)[\"\'].*").matcher(xmlHeader.toString());
            if (matcher.find())
                return matcher.group(1);
            throw new IOException(getString(R.string.invalid_encoding));
        }
        /**
         * The title comes from <book-title>. After <body>, each <title> starts a page with a
         * marker line, and the paragraph following it is upper-cased as the heading. Every <p>
         * becomes one line. Progress goes out every 43 matches in hundredths of a percent: at
         * character 5000 of 20000 that is 2500, shown as 25.00 %.
         */
        private String parse(String xml) {
            StringBuilder sssBuilder = new StringBuilder();
            int count = 0;
            long size = xml.length();
            Matcher matcher;
            Pattern pattern;
            String tempString;
            boolean htmlBody =false,gotTitle = false;
            currentTitle = "";
            if(size != 0) {
                int pagenum = 0;
                pattern = Pattern.compile("(?si)<book-title>(.+?)<\\/book-title>");
                matcher = pattern.matcher(xml);
                if (matcher.find(0))
                    currentTitle = matcher.group(1);
                else
                    currentTitle = "";
                pattern = Pattern.compile("(?si)(<body>|<title>|<p>(.+?)<\\/p>)");
                matcher = pattern.matcher(xml);
                while (matcher.find()) {
                    if(matcher.group(0).equals("<body>"))
                        htmlBody=true;
                    if(htmlBody) {
                        if(matcher.group(0).equals("<title>")) {
                            pagenum++;
                            totalPages = pagenum;
                            sssBuilder.append("<<Page " + pagenum + ">>\n");
                            gotTitle = true;
                        } else {
                            if (gotTitle) {
                                tempString = matcher.group(0).toUpperCase(Locale.getDefault());
                                gotTitle = false;
                            }
                            else tempString = matcher.group(0);
                            sssBuilder.append(Html.fromHtml(tempString).toString() + "\n");
                        }
                        count++;
                        if (count % 43 == 0)
                            publishProgress((int) (matcher.start() * 10000L / size));
                    }
                }
                return sssBuilder.toString();
            } else return "(no text)";
        }
    }

    /**
     * Loads a plain-text file line by line and hands the text and path to LoadStringTask.
     */
    class LoadFileTask extends AsyncTask<Void, Integer, String> {
        private File mPath;
        LoadFileTask(File path) {
            mPath = path;
        }
        @Override
        protected void onPreExecute() {
            if(currentlyRunning != null)
                currentlyRunning.cancel(true);
            currentlyRunning = this;
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            DecimalFormat dFormat = new DecimalFormat("#.00");
            tVPara.setText(getString(R.string.loading_file, getString(R.string.text)) + dFormat.format(values[0]/100.0) + "%");
        }
        @Override
        protected void onPostExecute(String output) {
            currentlyRunning = null;
            if(isCancelled())
                return;
            new LoadStringTask(output, LoadStringTask.FILE).execute(mPath.getAbsolutePath());
        }
        @Override
        protected void onCancelled() {
            // A newer load that cancelled this one owns the screen and the record
            if(currentlyRunning != this)
                return;
            currentlyRunning = null;
            if(paragraph != null)
                setParaText();
            else new LoadStringTask(null, LoadStringTask.LAST).execute();
        }
        @Override
        protected String doInBackground(Void... params) {
            return loadFile(mPath);
        }
        /**
         * The text is decoded with the platform default charset. Blank lines are skipped and the
         * rest trimmed, and a byte order mark on the first line becomes a space. Progress counts
         * characters read against the file size, every 147 lines. More than 50 undecodable
         * characters abort the load with an encoding message, and fewer give a warning.
         */
        private String loadFile(File mPath) {
            try {
                bufferedReader = new BufferedReader(new FileReader(mPath));
                if (bufferedReader != null) {
                    long filesize = mPath.length();
                    StringBuilder sss = new StringBuilder((int) filesize);
                    int count = 0;
                    String temp = bufferedReader.readLine();
                    // Replace a byte order mark on the first line
                    if(temp != null && temp.indexOf('\uFEFF') != -1)
                        temp = temp.replace('\uFEFF',' ');
                    long alreadyLoadedBytes = 0;
                    int countbad = 0;
                    while (temp != null && !isCancelled()) {
                        count++;
                        alreadyLoadedBytes += temp.length();
                        if (count % 147 == 0) {
                            publishProgress((int) (10000 * alreadyLoadedBytes / filesize));
                        }
                        if(!temp.matches("\\s*")) {
                            // Count replacement characters left by a wrong decoding
                            if(temp.indexOf('\uFFFD') != -1) {
                                countbad += countinvalid(temp);
                            }
                            sss.append(temp.trim());
                            sss.append("\n");
                            if (countbad > 50) {
                                showSimpleAlertDialog(getString(R.string.error_loading, getString(R.string.text)), getString(R.string.non_unicode_encoding) + "\n" + getString(R.string.select_all_text), false);
                                bufferedReader.close();
                                cancel(true);
                                return "";
                            }
                        }
                        temp = bufferedReader.readLine();
                    }
                    if(countbad > 0) {
                        showSimpleAlertDialog(getString(R.string.invalid_characters),"",false);
                    }
                    bufferedReader.close();
                    return sss.toString();
                }
            } catch (FileNotFoundException e) {
                showSimpleAlertDialog(getString(R.string.file_not_found),"",false);
                cancel(true);
            } catch (Exception e) {
                sendException(e);
                showSimpleAlertDialog(getString(R.string.error), getString(R.string.error_loading, getString(R.string.text)), false);
                cancel(true);
            } catch (OutOfMemoryError e) {
                showSimpleAlertDialog(getString(R.string.out_of_memory),getString(R.string.not_enough_memory),false);
                cancel(true);
            } finally {
                try {
                    if(bufferedReader != null)
                        bufferedReader.close();
                } catch (IOException e) {
                }
            }
            return "";
        }
    }


    /**
     * Loads a .mobi-family file through MobiFile, turns it into text with page markers, and hands
     * it to LoadStringTask with the path.
     */
    public class LoadKindleTask extends AsyncTask<Void, Integer, String> {
        private File mPath;
        private Progress progress;
        private MobiFile myMobiReader;
        LoadKindleTask(File path) {
            mPath = path;
            progress = new Progress(this);
        }
        @Override
        protected void onPreExecute() {
            if(currentlyRunning != null)
                currentlyRunning.cancel(true);
            currentlyRunning = this;
            tVPara.setText(getString(R.string.decoding, getString(R.string.kindle)));
            tVPara.setClickable(false);
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the stage (0 loading, 1 decoding), values[1] the progress in hundredths of a percent
            DecimalFormat dFormat = new DecimalFormat("0.00");
            if(values[0] == 0)
                tVPara.setText(getString(R.string.loading_file, getString(R.string.kindle)) + dFormat.format(values[1]/100.0) + "%");
            if(values[0] == 1)
                tVPara.setText(getString(R.string.decoding, getString(R.string.kindle)) + dFormat.format(values[1]/100.0) + "%");
        }
        @Override
        protected void onPostExecute(String output) {
            currentlyRunning = null;
            if(isCancelled())
                return;
            new LoadStringTask(output, LoadStringTask.KINDLE).execute(mPath.getAbsolutePath());
        }
        @Override
        protected void onCancelled() {
            // A newer load that cancelled this one owns the screen and the record
            if(currentlyRunning != this)
                return;
            currentlyRunning = null;
            if(paragraph != null)
                setParaText();
            else new LoadStringTask(null, LoadStringTask.LAST).execute();
        }
        @Override
        protected String doInBackground(Void... params) {
            return loadFile(mPath);
        }
        private String loadFile(File path) {
            try {
                myMobiReader = new MobiFile(path,progress);
                String xml = myMobiReader.readText();
                return parse(xml);
            } catch (FileNotFoundException e) {
                showSimpleAlertDialog(getString(R.string.file_not_found),"",false);
                cancel(true);
            } catch (Exception e) {
                sendException(e);
                showSimpleAlertDialog(getString(R.string.error_loading, getString(R.string.kindle)),e.toString(),false);
                cancel(true);
            } catch (OutOfMemoryError e) {
                showSimpleAlertDialog(getString(R.string.out_of_memory),getString(R.string.not_enough_memory),false);
                cancel(true);
            }
            return "";
        }
        /**
         * Page 1 opens with the book title. Each <p> or heading becomes a line, images are
         * dropped, and progress goes out every 13 matches as stage 1.
         */
        private String parse(String xml) {
            StringBuilder sssBuilder = new StringBuilder();
            Matcher matcher;
            Matcher submatcher;
            String tempString;
            Pattern pattern, subpattern;
            boolean findtitle;
            long size = xml.length();
            int count=0, pagenum = 0;
            currentTitle = "";
            if(size != 0) {
                tempString = "";
                pattern = Pattern.compile("(?si)<(p|h\\d)(.+?)(\\/\\1>)");
                xml = xml.replaceAll("(?s)<\\s*img.+?>","");
                currentTitle = myMobiReader.getTitle();
                sssBuilder.append("<<Page 1>>\n");
                sssBuilder.append(currentTitle + "\n");
                matcher = pattern.matcher(xml);
                subpattern = Pattern.compile("<b>(.+?)<\\/b>");
                submatcher=null;
                while (matcher.find()) {
                    count++;
                    if(count % 13 ==0) {
                        publishProgress(1, (int) (matcher.start() * 10000L / size));
                    }
                    // Headings and paragraphs that are bold as a whole start a new page
                    if(matcher.group(1).startsWith("h")) {
                        findtitle = true;
                        tempString = Html.fromHtml(matcher.group(0)).toString();
                    } else {
                        if(submatcher != null)
                            submatcher.reset();
                        submatcher = subpattern.matcher(matcher.group(0));
                        // A paragraph whose bold run is all its text is kept as the page heading;
                        // one with bold words among other text stays a paragraph.
                        findtitle = submatcher.find();
                        if(findtitle)
                            tempString = Html.fromHtml(submatcher.group(0)).toString();
                        findtitle = findtitle && tempString.trim().equals(Html.fromHtml(matcher.group(0)).toString().trim());
                    }
                    // A heading starts a new page, except that the first one shares page 1 with
                    // the title, and it is upper-cased.
                    if(findtitle) {
                        pagenum++;
                        totalPages = pagenum;
                        if(pagenum > 1)
                            sssBuilder.append("<<Page " + pagenum + ">>\n");
                        sssBuilder.append(tempString.toUpperCase(Locale.getDefault()) + "\n");
                    }
                    else {
                        sssBuilder.append(Html.fromHtml(matcher.group(0)).toString() + "\n");
                    }
                }
                return sssBuilder.toString();
            } else return "(no text)";
        }
        /**
         * Lets MobiFile report progress, since publishProgress can only be called from the task.
         */
        public class Progress {
            private LoadKindleTask task;
            public Progress(LoadKindleTask task) {
                this.task = task;
            }
            public void publish(int stage, int value) {
                task.publishProgress(stage, value);
            }
        }
    }

    /**
     * Loads a PDF one page at a time, in the same way as LoadEPUBTask: the saved page first, then
     * pages as the UI requests them. The first page parsed is shown at once, and postprocess joins
     * all pages when done. The file is opened in onPreExecute, on the UI thread.
     */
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
        private volatile boolean firstPageShown;

        LoadPDFTask(File sourcePath) {
            mPath = sourcePath;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPreExecute() {

            tVPara.setText(getString(R.string.preparing, getString(R.string.pdf)));
            tVPara.setClickable(false);
            dialog = loadDialog(getString(R.string.preparing, getString(R.string.pdf)));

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


            // Only a PDF that opened becomes the owner; other tasks and the background task stop.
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

            if (!this.isCancelled()) {
                isPageProcessReady = false;
                converted = false;
                loadSyncedPosition(mPath.getAbsolutePath(), "");
                currentPage = prefs.getInt(mPath.getAbsolutePath() + PAGE, 0);
                textWithPage = new ConcurrentHashMap<>();	// read by the UI thread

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
                // The pages read are all in textWithPage, so the file closes here.
                reader.close();
                // The first page is shown (onProgressUpdate) before the pages are joined.
                while (loadCount > 0 && !firstPageShown && !isCancelled()) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                }
                if (currentlyRunning == this) {
                    postprocess();
                }
            }
            return null;
        }

        /**
         * Joins the pages into one list and turns the per-page paragraph counts into each page's
         * first index, as in the EPUB loader. The page-relative paragraph becomes absolute, or 0
         * when the saved page is gone.
         */
        private void postprocess() {
            tempParagraph = new ArrayList<>();
            for (int i = 0; i < totalPages; i++) {
                if (textWithPage.get(i) != null) {
                    tempParagraph.addAll(textWithPage.get(i));
                } else {
                    tempParagraph.add("(Page Not Loaded)");
                }

                if (i > 0) {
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

                if (!converted) {
                    try {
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

        /**
         * Each page's text, from the extractor's 1-based page number, is cleaned as plain text and
         * split into paragraphs.
         */
        private void reading() throws IOException {
            totalPages = reader.getNumberOfPages();
            currentLoadPage = currentPage;
            needLoadPage = currentLoadPage;
            tempPage = new ArrayList<>();
            for (int i = 0; i < totalPages; i++) {
                tempPage.add(1);
            }

            // Load pages starting from the saved one, jumping to any page requested meanwhile
            while (loadCount < totalPages && !this.isCancelled()) {

                if (textWithPage.get(currentLoadPage) != null) {
                    currentLoadPage++;
                    if (currentLoadPage >= totalPages) {
                        currentLoadPage = 0;
                    }
                    needLoadPage = currentLoadPage;
                } else {
                    tempParagraph = new ArrayList<>(Arrays.asList(parsedFromRaw(pdfTextExtractor.getTextFromPage(currentLoadPage + 1), true).split("\\n")));
                    if (tempParagraph.size() == 0) {
                        tempParagraph.add("(no text)");
                    }
                    tempPage.set(currentLoadPage, tempParagraph.size());
                    textWithPage.put(currentLoadPage, tempParagraph);

                    // The count increments before publishing, so the first page parsed arrives
                    // with count 1 and is shown.
                    publishProgress(currentLoadPage, ++loadCount);

                    if (currentLoadPage == needLoadPage) {
                        currentLoadPage++;
                        if (currentLoadPage >= totalPages) {
                            currentLoadPage = 0;
                        }
                        needLoadPage = currentLoadPage;
                        continue;
                    } else {
                        currentLoadPage = needLoadPage;
                    }
                }
            }
        }

        /**
         * The first page to arrive becomes the reading text at the saved position, with the title
         * cleared. Every update also shows pages read over total.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {

            if (values[1] == 1) {

                paragraph = textWithPage.get(values[0]);

                if (paragraph != null && paragraph.size() != 0) {
                    currentType = TYPE_PDF;
                    currentFilename = mPath.getAbsolutePath();
                    currentTitle = "";
                    currentPara = prefs.getInt(currentFilename + PARA, 0);
                    currentPos = prefs.getInt(currentFilename + POS, 0);
                    isEmpty = prefs.getBoolean(currentFilename + EMPTY, false);

                    Toast temp = Toast.makeText(getBaseContext(), getString(R.string.load_from, mPath.getAbsolutePath()), Toast.LENGTH_SHORT);
                    temp.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    temp.show();

                    finishLoading();
                    finishLoadingUI();
                    tVPara.setClickable(false);
                    changePause(true);
                }
                firstPageShown = true;

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
            DecimalFormat dFormat = new DecimalFormat("0.00");
            tVPara.setText(getString(R.string.loading_file, getString(R.string.pdf)) + dFormat.format((values[1] * 100.0 / totalPages)) + "%");
            System.out.println("Weee:" + tVPara.isClickable());
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            if (currentlyRunning == this) {
                tVTime.setTypeface(null, Typeface.NORMAL);

                if (paragraph == null || paragraph.size() == 0) {
                    showSimpleAlertDialog(getString(R.string.error), getString(R.string.nothing_is_loaded), false);
                } else {
                    updateTime(0);
                    tVPara.setClickable(true);
                    setParaText();
                }

            }
        }

        /**
         * Marks the text complete, so tasks waiting for a page stop, and refreshes the view when
         * there is text.
         */
        @Override
        protected void onCancelled() {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            if (currentlyRunning == this) {
                isPageProcessReady = true;
                tVTime.setTypeface(null, Typeface.NORMAL);

                if (paragraph != null && paragraph.size() != 0) {
                    updateTime(0);
                    tVPara.setClickable(true);
                    setParaText();
                }

            }

        }
    }

    /**
     * Moves to a page. While the PDF or EPUB reader is still running, it waits for that page and
     * makes it the reading text. Once the text is complete, it only computes the paragraph. para
     * -1 means the page's last paragraph. It then continues with waitForNewPara (type -1) or a
     * Waiting job that resumes playback.
     */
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
            // The spinner is only needed when the page has not arrived yet.
            if (textWithPage.get(page) == null) dialog = loadDialog(getString(R.string.loading_page));

            super.onPreExecute();

        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(Void aVoid) {

            setParaText();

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
            // Ask the PDF loader for this page and wait until it is there, or until the loader has
            // stopped (failed or cancelled) and joined its pages without it
            while (textWithPage.get(page) == null && !isPageProcessReady) {
                try {
                    needLoadPage = page;
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (!isPageProcessReady) {

                paragraph = textWithPage.get(page);

                if (para == -1) {
                    currentPara = paragraph.size() - 1;
                } else {
                    currentPara = para;
                }

                finishLoading();
            } else {
                if (para == -1) {
                    // The page's last paragraph is one before the next page's first.
                    currentPara = pageParaMapping.get(page + 1) - 1;
                } else {
                    currentPara = pageParaMapping.get(page) + para;
                }
            }

            return null;
        }
    }

    /**
     * Parses a string, or reloads the last text when the string is null, and restores the
     * position. With a file path (second argument) the saved position of that file is used;
     * without one, reading starts at the top. Once done, the source is recorded for the next
     * launch and the text is shown.
     */
    class LoadStringTask extends AsyncTask<String, Integer, String> {
        static final int LAST = 1, FILE = 2, SHARED = 3, PASTE = 4, FB2 = 5, KINDLE = 6;
        private String shareString;
        int type;

        public LoadStringTask(String string, int load_type) {
            shareString = string;
            type = load_type;
            // FB2 and Kindle parsing set the title before this task starts, so only the other
            // sources clear it.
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

                if (filename.length == 0 || filename[0] == null) {
                    currentPos = 0;
                    currentPara = 0;
                    currentPage = 0;
                    isEmpty = false;
                    currentFilename = "";
                    currentTitle = "";

                } else {
                    loadSyncedPosition(filename[0], currentTitle);
                    currentPage = prefs.getInt(filename[0] + PAGE, 0);
                    if (currentPage >= pageParaMapping.size()) {
                        currentPage = 0;
                    }
                    // The saved paragraph counts from its page's start, so the page's first index
                    // is added.
                    int savedPara = prefs.getInt(filename[0] + PARA, 0);
                    currentPara = pageParaMapping.get(currentPage) + savedPara;
                    currentPos = prefs.getInt(filename[0] + POS, 0);
                    isEmpty = prefs.getBoolean(filename[0] + EMPTY, false);

                    if (!finishLoading()) {
                        this.cancel(true);
                        return "";
                    } else {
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

        /**
         * The whole text is now in, with absolute paragraph numbers. File sources are remembered
         * as the last loaded file, while shared and pasted text clear it, since "Essay" holds
         * them.
         */
        @Override
        protected void onPostExecute(String filename) {
            tVPage.setClickable(true);
            tVPara.setClickable(true);
            if (!isCancelled()) {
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
                        prefs.edit().putString(LAST_LOAD_FILE, filename).commit();
                        if (type == FB2) {
                            currentType = TYPE_FB2;
                        } else if (type == KINDLE) {
                            currentType = TYPE_KINDLE;
                        } else {
                            currentType = TYPE_TEXT;
                        }
                        break;
                    case SHARED:
                        prefs.edit().putString(LAST_LOAD_FILE, "").commit();
                        currentFilename = "";
                        tempMsg = getString(R.string.load_from, getString(R.string.shared_text));
                        currentType = TYPE_SHARE;
                        break;
                    case PASTE:
                        prefs.edit().putString(LAST_LOAD_FILE, "").commit();
                        currentFilename = "";
                        tempMsg = getString(R.string.load_from, getString(R.string.paste_text));
                        currentType = TYPE_PASTE;
                        break;
                }

                finishLoadingUI();

                changePause(true);
                // The action is cleared, so intentHandling's send and view branches no longer
                // match this intent.
                getIntent().setAction("");

                Toast temp = Toast.makeText(getBaseContext(), tempMsg, Toast.LENGTH_SHORT);
                temp.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                temp.show();
            }
        }
    }
	
	/**
	 * Loads a web page or a local HTML or text file. It cuts the HTML into paragraphs, with a page
	 * at each heading, restores the saved position for the address, and installs the text.
	 * Failures show a message and keep the previous text.
	 */
	class LoadWebpageTask extends AsyncTask<String, Integer, Void> {
		boolean hasLoaded;
		ArrayList<String> tempParagraph = null;
		ArrayList<Integer> tempPage = null;
		String address = "";
		boolean fromWeb;

		// Initiate task, allows to choose between load from Internet or File
		LoadWebpageTask(boolean fromWeb) {
			this.fromWeb = fromWeb;
		}

		@Override
		protected void onPreExecute() {
			if (currentlyRunning != null)
				currentlyRunning.cancel(true);
			// New task is running
			currentlyRunning = this;
			currentTitle = "";
		}

		@Override
		// The only param is the address (web address or file path)
		protected Void doInBackground(String... resId) {
			try {
				address = resId[0];
				hasLoaded = parsing(reading(address, fromWeb));
			} catch (OutOfMemoryError e) {
				showSimpleAlertDialog(
						getString(R.string.out_of_memory),
						getString(R.string.not_enough_memory),
						true);
				cancel(true);
			}

			// Sometimes it will load a "zero" text, consider it fail; a cancelled load keeps the
			// text there was
			if (!hasLoaded || tempParagraph.size() == 0 || isCancelled())
				return null;

			// Installed only after a successful parse, so a failed or cancelled load leaves the
			// current text in place.
			pageParaMapping = tempPage;
			totalPages = pageParaMapping.size();

			paragraph = tempParagraph;
			
			totalTimeEstimate();

			// Save the text and page information for next time
			prefs.edit().putString("Essay", saveTextWithPage()).commit();

			isPageProcessReady = true;
	 		converted = true;
	 		
			finishLoading();

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Indicate connecting only to web
			if (values[0] == -1)
				tVPara.setText(R.string.connecting);
			// Indicate number of lines read so far
			if (values[0] == 0)
				tVPara.setText(getString(R.string.loading_paragraph)
						+ values[1]);
			// Stage 1 reports parsing progress in hundredths of a percent.
			if (values[0] == 1) {
				DecimalFormat dFormat = new DecimalFormat("#.00");
				tVPara.setText(getString(R.string.parsing_webpage)
						+ dFormat.format(values[1] / 100.0) + "%");
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			if (hasLoaded && paragraph != null && paragraph.size() != 0) {
				Toast toast = Toast.makeText(getBaseContext(),
						getString(R.string.load_from,
								address.toString()),
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				toast.show();
				getIntent().setAction("");
				if (fromWeb) {
					currentType = TYPE_WEB;
				} else {
					currentType = TYPE_HTML;
				}
				finishLoadingUI();
				changePause(true);
			} else {
				if (fromWeb)
					showSimpleAlertDialog(getString(R.string.network_error),
							getString(R.string.nothing_is_loaded), false);
				else
					showSimpleAlertDialog(getString(R.string.file_error),
							getString(R.string.nothing_is_loaded), false);
			}
		}

		@Override
		protected void onCancelled() {
			// A newer load that cancelled this one owns the screen and the record
			if (currentlyRunning != this)
				return;
			currentlyRunning = null;
			if (paragraph != null)
				setParaText();
			else new LoadStringTask(null, LoadStringTask.LAST).execute();
		}

		/**
		 * Fills tempParagraph and tempPage from the fetched text. For HTML, paragraphs collect
		 * until a heading; the page boundary is then set at the heading, so
		 * "<title>T</title><p>a</p><h2>H</h2><p>b</p>" gives [T, a, H, b] with pages [0, 2]. It
		 * returns false for empty input or a cancelled load.
		 */
		private boolean parsing(String result) {
			int count = 0;
			
			int size = result.length();

			if (size == 0)
				return false;
			
			tempParagraph = new ArrayList<String>();
			tempPage = new ArrayList<Integer>();
			
			if (!address.endsWith(".txt")) {
				// Remove comments since maybe inside <p> </p>, as well as
				// style/script blocks and images
				result = result.replaceAll("(?s)<\\!\\-\\-.*?\\-\\->", "")
					.replaceAll("(?s)<\\s*(style|script|noscript).+?\\/\\1\\s*>","")
					.replaceAll("<\\s*a", " <a")
					.replaceAll("(?s)<\\s*img.+?>","");
				
				StringBuilder sssBuilder = new StringBuilder();
				String tempString;

				// Define the pattern for all tags
				// Inside, \\1 means use what in the first () of tag name to match. A <p> left open
				// ends where the next <p> begins, which the next match then reads.
				Pattern pattern = Pattern
						.compile("(?si)<\\s*(p|h\\d|title|pre)\\b(.+?)(\\/\\1\\s*>|(?=<p>))");

				// Initiate the matcher
				Matcher matcher = pattern.matcher(result);
				tempPage.add(0);		// Beginning of to-page mapping
				
				if (matcher.find() && matcher.group(1).equals("title")) {
					currentTitle = Html.fromHtml(matcher.group(0)).toString().trim();
					tempParagraph.add(currentTitle);
				} else {
					// No title first: the loop below reads the first match too
					matcher.reset();
				}
				
				// Evernote pages are loaded again as "?content" and taken as a whole
				if (!address.startsWith("https://www.evernote.com")) {
					while (matcher.find()) {
						count++;
						// Collect paragraphs until a heading starts a new page
						if (matcher.group(1) == null
								|| !matcher.group(1).matches("h\\d")) {
							sssBuilder.append(Html.fromHtml(matcher.group(0))
									.toString() + "\n");
						} else {
							// If saved some paragraphs, get it and convert to
							// paragraph
							if (sssBuilder.length() != 0) {
								// Only parse the small part, better performance
								tempString = parsedFromRaw(sssBuilder.toString(), true);
								if (!tempString.equals("")){
									tempParagraph.addAll(Arrays.asList(tempString.split("\\n")));
									tempPage.add(tempParagraph.size());
								}
								sssBuilder.setLength(0);
							}
							tempString = Html.fromHtml(matcher.group(0)).toString().trim();
							// Skip empty lines
							if (!tempString.equals(""))
								tempParagraph.addAll(Arrays.asList(tempString.split("\\n")));
						}

						// Report parsing progress every 13 matches
						if (count % 13 == 0)
							publishProgress(1, (int) (matcher.start() * 10000L / size));
					}
					// Add last para to the total paras
					if (sssBuilder.length() != 0)
						tempParagraph.addAll(Arrays.asList(parsedFromRaw(
								sssBuilder.toString(), true).split("\\n")));

				} else {
					// This site's content view is fetched as a whole; list items get a line break,
					// so each becomes its own paragraph.
					tempString = Html.fromHtml(reading(address + "?content", true).replaceAll(
							"(?s)<\\s*(style|script|noscript).+?\\/\\1\\s*>","")
							.replaceAll("<\\s*a", " <a")
							.replaceAll("(?s)<\\s*img.+?>","")
							.replaceAll("<\\/li>", "</li><br>")
							).toString().replaceAll("\\s*?\\n\\s*", "\n");
					tempParagraph.addAll(Arrays.asList(tempString.split("\\n")));
				}
			} else {
				// A plain-text page: each line is a paragraph
				tempPage.add(0);
				tempParagraph.addAll(Arrays.asList(result.split("\\n")));
			}

			// Restore the saved reading position for this address, unless the load was cancelled
			if (tempParagraph.size() != 0 && !isCancelled()) {
				loadSyncedPosition(address, currentTitle);
				currentPos = prefs.getInt(address + POS, 0);
				// savePreferences stores the paragraph counted from the start of its page
				int page = prefs.getInt(address + PAGE, 0);
				currentPara = (page < tempPage.size() ? tempPage.get(page) : 0) + prefs.getInt(address + PARA, 0);
				isEmpty = prefs.getBoolean(address + EMPTY, false);

				currentFilename = address;
				return true;
			}
			return false;
		}
		
		// If any exception occurs, return an empty string
		// address is a website or a file path
		// publishProgress() reports the number of lines read so far
		public String reading(String address, boolean fromWeb) {
			StringBuilder sss = new StringBuilder();
			int count = 0,
				countbad = 0;
			BufferedReader in = null;

			try {
				if (fromWeb) {
					// Accept all cookies in the cookie handler of the application
					CookieHandler.setDefault(new CookieManager(null,
							CookiePolicy.ACCEPT_ALL));
					URL url = new URL(address);
					publishProgress(-1);
					URLConnection urlCon = url.openConnection();
					urlCon.setReadTimeout(30000);

					// The charset is named in the Content-Type header, as in "text/html; charset=ISO-8859-1"
					Matcher charset = Pattern.compile("(?i)charset=\"?([\\w.:-]+)").matcher(String.valueOf(urlCon.getContentType()));
					String contentType = charset.find() ? charset.group(1) : null;
					if (contentType == null) {
						contentType = "UTF-8";
					}

					in = new BufferedReader(new InputStreamReader(
							urlCon.getInputStream(), contentType));
				} else
					in = new BufferedReader(new FileReader(new File(address)));

				String inputLine = in.readLine();
				if (inputLine != null && inputLine.indexOf('\uFEFF') != -1)
					inputLine = inputLine.replace('\uFEFF', ' ');

				// Read each line and save it in sss (empty line skipped)
				while (inputLine != null) {
					count++;
					if (count % 13 == 0)
						publishProgress(0, count);

					// Skip spaces
					if (!inputLine.matches("\\s*")) {
						// Counting invalid chars
						if (inputLine.indexOf('\uFFFD') != -1) {
							countbad += countinvalid(inputLine);
						}

						sss.append(inputLine);
						sss.append("\n");
					}

					if (countbad > 50) {
						throw new UnsupportedEncodingException();
					}

					inputLine = in.readLine();
				}

				if (countbad > 0)
					showSimpleAlertDialog("",
							getString(R.string.invalid_characters),
							false);
				in.close();

			} catch (UnsupportedEncodingException e) {
				showSimpleAlertDialog(
						getString(R.string.error_loading,
								getString(R.string.webpage)),
						getString(R.string.invalid_encoding) + "\n"
								+ getString(R.string.select_all_text),
						false);
				cancel(true);
				return "";
			} catch (SocketTimeoutException e) {
				showSimpleAlertDialog(getString(R.string.error_loading,
						getString(R.string.webpage)), getString(
						R.string.not_loaded, address)
						+ "\n" + getString(R.string.connection_time_out),
						false);
				cancel(true);
				return "";
			} catch (MalformedURLException e) {
				showSimpleAlertDialog(
						getString(R.string.error_loading,
								getString(R.string.webpage)),
						getString(R.string.not_loaded, address), false);
				cancel(true);
				return "";
			} catch (FileNotFoundException e) {
				showSimpleAlertDialog(
						getString(R.string.file_not_found),
						null, false);
				cancel(true);
				return "";
			} catch (IOException e) {
				showSimpleAlertDialog(
						getString(R.string.error_loading,
								getString(R.string.webpage)),
						getString(R.string.not_loaded, address), false);
				cancel(true);
				return "";
			} finally {
				try {
					if (in != null)
						in.close();
				} catch (IOException e) {
				}
			}
			System.out.println("I have loaded: " + sss.length());
			return sss.toString();
		}
	}

	/**
	 * Lists the user's Pocket articles, newest first, and loads a picked one as a web page.
	 * Without an access token it starts sign-in. A 401 answer cancels the list task, and its
	 * onCancelled starts sign-in again.
	 */
	private class PocketLoader {
		private String username;
		private Item[] bookmarkList;
		private ListAdapter adapter;
		private Context context;
		AlertDialog dialog;

		public PocketLoader(Context context) {
			this.context = context;
			loadPocketList();
		}

		private void loadPocketList() {
			final String accessToken = prefs.getString("POCKET_ACCESS_TOKEN",
					null);
			username = prefs.getString("POCKET_USERNAME", null);

			if (accessToken == null) {
				// Not connected yet, Prepare for OAuth to connect
				hPocket = new HandlePocket();
				hPocket.startOAuth();
			} else {
				// Load pocket list
				AsyncTask<Void, Void, Boolean> loadTask = new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected void onPreExecute() {
						dialog = loadDialog(
								"Connecting to Pocket Server");
					}

					@Override
					protected Boolean doInBackground(Void... params) {
						final String url = pocketUrl("/v3/get");
						String response;
						JSONObject param = new JSONObject();

						try {
							param.put("consumer_key", GETPOCKET_API_KEY);
							param.put("access_token", accessToken);
							param.put("contentType", "article");
							param.put("detailType", "simple");

							response = postJson(url, param);

							JSONObject listJson = new JSONObject(response)
									.getJSONObject("list");
							// Each article's key leads to its resolved address, title and update
							// time, in seconds. This Item is PocketLoader's own class, not the
							// file-list Item.
							JSONArray nameJson = listJson.names();
							bookmarkList = new Item[nameJson.length()];
							for (int i = 0; i < bookmarkList.length; i++) {
								bookmarkList[i] = new Item(listJson
										.getJSONObject(nameJson.getString(i))
										.getString("resolved_url"),
										listJson.getJSONObject(
												nameJson.getString(i))
												.getString("resolved_title"),
										listJson.getJSONObject(
												nameJson.getString(i)).getInt(
												"time_updated"));
							}
							// Sort bookmarkList based on timestamp, newest first
							Arrays.sort(bookmarkList, new Comparator<Item>() {
								public int compare(Item link1, Item link2) {
									return Double.compare(link2.timeStamp,
											link1.timeStamp);
								}
							});
							adapter = setUpAdapter(bookmarkList);
						} catch (Exception e) {
							if("401".equals(e.getMessage())) {
							// Token has expired, request again
								cancel(true);
							}
							return false;
						}
						
						return true;
					}

					@Override
					protected void onPostExecute(Boolean result) {
						if (dialog.isShowing())
							dialog.dismiss();
						
						// Only list when succeed otherwise crash
						if (!result) {
							showSimpleAlertDialog("Pocket App Error",
									getString(R.string.error_pocket),
									false);
						} else {
							onCreateDialog();
						}
					}
					
					@Override
					protected void onCancelled() {
						if (dialog.isShowing())
							dialog.dismiss();
						
						// Request the access token again
						hPocket = new HandlePocket();
						hPocket.startOAuth();
					}
				};
				loadTask.execute((Void) null);
			}
		}

		private void onCreateDialog() {
			if (bookmarkList != null) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle(username + "'s Pocket App");
				alert.setAdapter(adapter,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								MainActivity.this.trackEvent("Load", "From File", "Pocket", null);
								
								System.out.println(bookmarkList[which].bookmark);
								new LoadWebpageTask(true).execute(bookmarkList[which].bookmark);
							}
						});

				alert.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Do nothing
							}
						});

				if (isActivityRunning) {
					Dialog dialog = alert.show();
					currentDialog = dialog;
				}
			}
		}

		/**
		 * Rows use the library layout: the title, the address in the progress field, and the
		 * update date.
		 */
		private ListAdapter setUpAdapter(final Item[] items) {
			ListAdapter tempAdapter = new ArrayAdapter<Item>(
					MainActivity.this,
					R.layout.library_list, items) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					Item item = items[position];
					String title = item.title;

					LayoutInflater inflater = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View rowView = inflater.inflate(R.layout.library_list,
							parent, false);
					TextView tVName = (TextView) rowView
							.findViewById(R.id.libraryListFilename),
							tVDate = (TextView) rowView
									.findViewById(R.id.libraryListDate);
					ImageView imageView = (ImageView) rowView
							.findViewById(R.id.libraryListIcon);
					ProgressBar bar = (ProgressBar) rowView
							.findViewById(R.id.book_progress);
					bar.setVisibility(View.GONE);

					TextView tVProgress = (TextView) rowView
							.findViewById(R.id.libraryListProgress);
					tVProgress.setText(item.bookmark);

					tVName.setText(title);
					// Time Stamp is in second, convert to millisecond
					tVDate.setText("Last updated: "
							+ DateFormat.getDateInstance().format(
									new Date(item.timeStamp * 1000)));
					imageView.setImageResource(R.drawable.ic_html_icon);
					return rowView;
				}
			};
			return tempAdapter;
		}

		/**
		 * One article: address, title and update time in seconds since the epoch.
		 */
		private class Item {
			String bookmark;
			String title;
			long timeStamp;

			Item(String bookmark, String title, int timeStamp) {
				this.bookmark = bookmark;
				this.title = title;
				this.timeStamp = timeStamp;
			}
		}
	}

	/**
	 * Shows the first five paragraphs of a page in the jump dialog, waiting first for the reader
	 * to load the page. When the reader stopped without it, the preview is just "...".
	 */
	class PreviewPageTask extends AsyncTask<Void, Integer, Void> {
		private int page;
		private TextView textView;
		private ProgressDialog dialog;
		
		PreviewPageTask(int page, TextView tV){
			this.page = page;
			this.textView = tV;
		}
		
		@Override
		protected void onPreExecute() {
			// Show progress dialog while the page is not loaded yet
			if(textWithPage.get(page) == null){
				dialog = loadDialog(getString(R.string.loading_page));
			}
			super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
		}
		
		@Override
        protected void onPostExecute(Void result) {
			String tempString = "";
			for(int i=0; textWithPage.get(page) != null && i<Math.min(5, textWithPage.get(page).size()); i++){
				tempString += textWithPage.get(page).get(i) + "\n\n";
			}
			textView.setText(tempString + "...");
			
			if(dialog != null && dialog.isShowing()){
				dialog.dismiss();
			}
            super.onPostExecute(result);
        }
		
		@Override
		protected Void doInBackground(Void... params) {
			
			// Ask for the page to be loaded and wait until it is there, or until the loader has
			// stopped without it
			while(textWithPage.get(page) == null && !isPageProcessReady){
				try {
					needLoadPage = page;
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			return null;
		}
		
	}

	/**
	 * Downloads a picked Drive file into a "Google Drive" folder on external storage, named after
	 * the file's title, then loads it by extension. The metadata and contents answers may arrive
	 * in either order, so the contents wait for the title.
	 */
	private class loadGDriveFile {
		private String filenameString;
		private ProgressDialog progressDialog;
		private File myFile = null;
		private DriveFile file;
		// Contents that arrived before the metadata answer, with their callback
		private DriveApi.ContentsResult waitingContents;
		private ResultCallback<DriveApi.ContentsResult> contentsCallback;
		private boolean nameAnswered;

		private loadGDriveFile(DriveFile file) {
			this.file = file;
		}

		private void showDialog() {
			progressDialog = new ProgressDialog(MainActivity.this);
			progressDialog.setMessage(getString(R.string.load_from,
					getString(R.string.gdrive)));
			progressDialog.setInverseBackgroundForced(true);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();
		}

		/**
		 * Fills filenameString asynchronously; it stays unset if the metadata request fails. Then
		 * it hands on the contents that came first.
		 */
		private void getName() {
			file.getMetadata(mGoogleApiClient).setResultCallback(
					new ResultCallback<DriveResource.MetadataResult>() {
						@Override
						public void onResult(DriveResource.MetadataResult result) {
							if (result.getStatus().isSuccess()) {
								Metadata mMetadata = result.getMetadata();
								filenameString = mMetadata.getTitle();
							}
							nameAnswered = true;
							if (waitingContents != null)
								contentsCallback.onResult(waitingContents);
						}
					});
		}

		/**
		 * The progress is in percent, e.g. 512 of 2048 bytes gives 25, and 0 while the size is
		 * unknown.
		 */
		private void start() {
			// show dialog
			showDialog();
			// Create a progress listener.
			DriveFile.DownloadProgressListener listener = new DriveFile.DownloadProgressListener() {
				@Override
				public void onProgress(long bytesDownloaded, long bytesExpected) {
					// Update progress dialog with the latest progress.
					int progress = bytesExpected > 0 ? (int) (bytesDownloaded * 100 / bytesExpected) : 0;
					progressDialog.setProgress(progress);
				}
			};
			// get the name of file
			getName();
			// Open a file using a DriveFile resource.
			file.openContents(mGoogleApiClient,
					DriveFile.MODE_READ_ONLY, listener).setResultCallback(
					new ResultCallback<DriveApi.ContentsResult>() {
						@Override
						public void onResult(DriveApi.ContentsResult result) {
							if (!result.getStatus().isSuccess()) {
								progressDialog.dismiss();
								showSimpleAlertDialog(
										getString(R.string.error),
										getString(R.string.error_loading,
												getString(R.string.gdrive)),
										false);
								return;
							}
							// The copy is named after the file: it waits for the metadata answer
							if (!nameAnswered) {
								waitingContents = result;
								contentsCallback = this;
								return;
							}
							InputStream ins = result.getContents().getInputStream();
							FileOutputStream fos = null;
							try {
								File mPath = new File(Environment
										.getExternalStorageDirectory(),
										"Google Drive");
								if (!mPath.exists()) {
									mPath.mkdirs();
								}
								// A title whose canonical path leaves the folder, such as one with
								// "../", is rejected. With no title (metadata failed), the File
								// constructor throws and the catch reports the error.
								File target = new File(mPath, filenameString);
								String basePath = mPath.getCanonicalPath()
										+ File.separator;
								if (!target.getCanonicalPath().startsWith(
										basePath)) {
									throw new IOException(
											"Invalid file name: "
													+ filenameString);
								}
								myFile = target;
								fos = new FileOutputStream(
										myFile);
								byte[] buf = new byte[8192];
								int bytesRead;
								while ((bytesRead = ins.read(buf)) > 0) {
									fos.write(buf, 0, bytesRead);
								}
								// Close stream
								ins.close();
								fos.close();
							} catch (Exception e) {
								// A partial copy is not loaded
								myFile = null;
								// Dismiss Dialog
								progressDialog.dismiss();
								// Show error if the file can't be loaded
								showSimpleAlertDialog(
										getString(R.string.error),
										getString(R.string.error_loading,
												getString(R.string.gdrive)),
										false);
							} finally {
								try {
									if (fos != null)
										fos.close();
									ins.close();
								} catch (IOException e) {
								}
							}
							// Dismiss Dialog
							progressDialog.dismiss();
							if (myFile != null)
								loadFileFromPath(myFile.getAbsolutePath());
						}
					});

			// The id is cleared, so the next connection opens the picker again.
			mGoogleFileDriveId = null;
		}
	}

	/**
	 * Writes the current text with page markers to a file in the default encoding, then makes that
	 * file the current one and saves its position and library record. On failure the task cancels
	 * itself, so onPostExecute with the toast and the record does not run.
	 */
	class SaveTextTask extends AsyncTask<Void, Integer, Void> {
		private File mPath;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Void result) {
			Toast toast = Toast.makeText(getBaseContext(),
					getString(R.string.saved_file_to, mPath.getAbsolutePath()),
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			toast.show();
			currentFilename = mPath.getAbsolutePath();
			savePreferences();
		}

		SaveTextTask(File mPath) {
			this.mPath = mPath;
		}

		@Override
		protected Void doInBackground(Void... params) {
			saveFile(mPath);
			return null;
		}

		private void saveFile(File file) {
			// we can write now
			try {
				FileOutputStream fout = new FileOutputStream(file);
				OutputStreamWriter osw = new OutputStreamWriter(fout);
				osw.write(saveTextWithPage());
				osw.flush();
				osw.close();
			} catch (IOException e) {
				showSimpleAlertDialog(
						getString(R.string.error_saving_file),
						getString(R.string.cannot_write_to_file), false);
				cancel(true);
			}
		}
	}

	/**
	 * Switches to paragraph waitPos once its words exist. It restarts the background task and
	 * blocks the UI thread, polling every 100 ms while play is disabled. NONE shows word loadPos,
	 * where -1 is the last word. PAUSE shows the gap and resumes after the sentence pause, e.g.
	 * 120 ms * 40 / 10 = 480 ms. PLAY shows the gap and starts playback after three intervals.
	 */
	class Waiting implements Runnable {
		private static final int NONE = 0;
		private static final int PAUSE = 1;
		private static final int PLAY = 2;

		private int waitPos;
		private int loadPos;
		private int type;

		Waiting(int wait, int pos, int t) {
			waitPos = wait;
			loadPos = pos;
			type = t;
		}

		@Override
		public void run() {
			long timeup = SystemClock.uptimeMillis();
			unPauseBPT();
			if (everyWords.get(waitPos) == null) {
				playButton.setEnabled(false);
				mainLayout.setClickable(false);
				needLoad = waitPos;
			}
			// wait until the requested paragraph has been loaded
			while (everyWords.get(waitPos) == null) {
				try {
					needLoad = waitPos;
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (!isHiding) {
				playButton.setEnabled(true);
				mainLayout.setClickable(true);
			}
			currentWords = everyWords.get(waitPos);
			// PAUSE and PLAY keep currentPos, which changePara set to -1 at a new paragraph, so
			// the next step, which adds one, shows word 0.
			if (type != PAUSE && type != PLAY) {
				if (loadPos == -1) {
					UpdateParagraph(currentWords.size() - 1);
				} else {
					UpdateParagraph(loadPos);
				}
			}
			if (type == PAUSE) {
				updateTextEmpty();
				if (!isPause) {
					if (havePunctuation)
						mHandler.postAtTime(runnable, LAG_TIME * timeDelayPause
								/ 10 + timeup);
					else
						mHandler.postAtTime(runnable, LAG_TIME + timeup);
				}
			}
			if (type == PLAY) {
				updateTextEmpty();
				mHandler.postDelayed(runnable, LAG_TIME * 3);
			}
		}
	}
}
