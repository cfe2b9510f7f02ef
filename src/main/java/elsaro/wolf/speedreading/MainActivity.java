package elsaro.wolf.speedreading;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionParser;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.DriveId;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Main screen activity. It sets up the views and the reading controls, and
 * routes incoming intents to the matching loader tasks.
 */
public class MainActivity extends ActionBarActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Reports the whole printed stack trace with the thread name, so that uncaught exceptions
     * carry more than a one-line description.
     */
    public static class AnalyticsExceptionParser implements ExceptionParser {
        @Override
        public String getDescription(String p_thread, Throwable p_throwable) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            p_throwable.printStackTrace(pw);
            return "Thread: " + p_thread + ", Exception: " + sw.toString();
        }
    }
    public static final int DBX_CHOOSER_REQUEST = 100;
    private static final String DEFAULT_WORDLIST = "A.D.\nal.\na.m.\nB.C.\nca.\ncf.\nC.V.\nDr.\ne.g.\netc.\ni.e.\nMr.\nMrs.\nMs.\nPh.D.\np.m.\nU.S.\nw/o\n*-te";
    private static final String EMPTY = "Empty";
    private static final String GETPOCKET_API_KEY = "YOUR_POCKET_CONSUMER_KEY";
    private static final String LAST_LOAD_FILE = "LastLoadFile";
    private static final int OFFSET = 100;
    private static final String PAGE = "Page";
    private static final String PARA = "Para";
    private static final String POS = "Pos";
    private static final int REQUEST_CODE_LOADER = 222;
    private static final int REQUEST_CODE_RESOLUTION = 333;
    private static final String TAG = "Speed Read Project";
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
    public static int longWordDelay;
    private static Pattern pattern;
    public static ArrayList<String> reducedWordList;
    public static int timeDelayBracket;
    public static int timeDelayCapital;
    public static int timeDelayDash;
    public static int timeDelayNumber;
    public static int timeDelayPause;
    public static int timeDelayPunc;
    private static final int[] DEFAULT_DARK_THEME = {Color.BLACK, 0xff1C1C1C, Color.WHITE,Color.RED};
    private static final int[] DEFAULT_LIGHT_THEME = {Color.WHITE,0xffE3E3E3,Color.BLACK,Color.RED};
    private static final int[] DEFAULT_SEPIA_THEME = {0xffF5DEB3,0xffD9C297,0xff704214,Color.RED};
    private BackgroundProcessTask BPT;
    private TextView WPM;
    private int WPM_Max;
    private int WPM_interval;
    private ImageButton backButton;
    private int bgColor;
    private BufferedReader bufferedReader;
    private boolean converted;
    private int countLoaded;
    private int countTime;
    private Dialog currentDialog;
    private int currentLoad;
    // "0" indexed
    private int currentPage;
    private int currentPara;
    private int currentPos;
    private ArrayList<WordNode> currentWords;
    private AsyncTask currentlyRunning;
    private int dialogPara;
    EasyTracker easyTracker;
    private Map<Integer,ArrayList<WordNode>> everyWords;
    private Animation fadeOut;
    private ImageButton ffButton;
    private int fontType;
    private int fontsize;
    private GestureDetector gdt;
    private HandlePocket hPocket;
    private boolean haveAutoPause;
    private boolean haveHiding;
    private boolean haveMarker;
    private boolean havePunctuation;
    private boolean haveScrolled;
    private boolean haveTarget;
    private boolean haveTimer;
    private boolean infoPosOriginal;
    private boolean isActivityRunning;
    private boolean isEmpty;
    private boolean isHiding;
    private boolean isLandscape;
    private boolean isPageProcessReady;
    private boolean isPause;
    private boolean isTotalTimer;
    private int leftoffset;
    private LibraryOperations libraryOperations;
    private GoogleApiClient mGoogleApiClient;
    private DriveId mGoogleFileDriveId;
    private RelativeLayout mainLayout;
    private Menu mainMenu;
    private int mainTextColor;
    private int needLoad;
    public int needLoadPage;
    private boolean needUpdateView;
    private ImageButton nextButton;
    private int orpPosL;
    private int orpPosP;
    private ArrayList<Integer> pageParaMapping;
    private ArrayList<String> paragraph;
    private ImageButton playButton;
    private SharedPreferences prefs;
    private ProgressBar progressBar;
    private ImageButton rewButton;
    private int rightoffset;
    private int runningTime;
    private int screenwidth;
    private int searchPos;
    private SeekBar seekBar;
    private SeekBar seekBarORP;
    private String sharedText;
    private int sideTextColor;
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
    private ArrayList<Integer> tempTimeAccurate;
    private Map<Integer,ArrayList<String>> textWithPage;
    private ArrayList<Integer> timeRemaining;
    private ArrayList<Integer> timeRemainingNoPunc;
    private int totalPages;
    private int totalTime;
    private int totalTimeNoPunc;
    private String wordlist;
    private int currentType = TYPE_LAST;
    private int LAG_TIME = 200;
    private Handler mHandler = new Handler();
    private Handler menuHandler = new Handler();
    private Handler waitHandler = new Handler();
    private String currentDirectory = "";
    private String currentFilename = "";
    private String currentTitle = "";
    /**
     * Each step takes its base time once, at entry, and measures every delay from it. The time
     * spent updating the views is therefore not added to the gap between words.
     */
    private Runnable runnable = new Runnable() {
        long timeup;
        public void run() {
            timeup = SystemClock.uptimeMillis();
            // A pause set before this step runs stops the chain here, with nothing rescheduled.
            if(!isPause) {
                currentPos = currentPos + 1;
                updateText();
                updateTime(0);
                if (!endOfText()) {
                    // The word's time is in tenths of a word interval. LAG_TIME is milliseconds
                    // per word, so the delay is LAG_TIME*time/10. At 300 WPM, LAG_TIME is 200, and
                    // a time of 15 gives 300 ms.
                    int time = currentWords.get(currentPos).getTime(havePunctuation);
                    // Checked again after the view updates, so that if they set isPause, no
                    // further step is scheduled.
                    if (!isPause) {
                        if (currentPos == currentWords.size()-1) {
                            if (havePunctuation) {
                                // At the last word of the paragraph with punctuation on, time2sec
                                // fires every two word intervals. The pause comes after
                                // timeDelayPunc/10 intervals. With timeDelayPunc 40 and LAG_TIME
                                // 200, time2sec runs at 400 and 800 ms and pause at 800 ms.
                                for (int i = 1; i <= timeDelayPunc/20; i++) {
                                    mHandler.postAtTime(time2sec, timeup+LAG_TIME*2*i);
                                }
                                mHandler.postAtTime(pause, timeup+LAG_TIME*timeDelayPunc/10);
                            }
                            else {
                                mHandler.postAtTime(pause, timeup+LAG_TIME);
                            }
                        }
                        else if (havePunctuation && currentWords.get(currentPos).isFullStop()) {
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
    private Runnable pause = new Runnable() {
        public void run() {
            if(!isPause) { //Prevent changePara called multiple times
                changePara(1);
            }
        }
    };
    private Runnable time2sec = new Runnable() {
        public void run() {
            updateTime(2);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "I onCreate!");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = getSharedPreferences("Paragraph", MODE_PRIVATE);
        isLandscape = prefs.getBoolean("IsLandscape",true);
        // The update dialog is shown only on the first launch. The flag is committed at once, so
        // later starts skip it.
        boolean isFirst = prefs.getBoolean("FirstStart_v3.5",true);
        if(isFirst) {
            updateDialog();
            prefs.edit().putBoolean("FirstStart_v3.5",false).commit();
        }
        prefs.edit().putBoolean("ForceBPTClose",true).commit();
        libraryOperations= new LibraryOperations(this);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        easyTracker = EasyTracker.getInstance(this);
        easyTracker.activityStart(this);

        // The views and preferences are set up before any loader task is started from the intent.
        initialize();
        intentHandling();
    }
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
    private void intentHandling() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // Shared plain text that starts with a link is loaded as a web page. Any other shared text
        // is loaded as plain text.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                String titleText = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                if (sharedText != null) {
                    // isFlipboard needs a non-null text. A share without EXTRA_TEXT goes to the
                    // error dialog instead.
                    sharedText = isFlipboard(sharedText,titleText);
                    if(sharedText.startsWith("http://") || sharedText.startsWith("https://")) {
                        trackEvent("Load", "Intent", "Webpage", null);
                        currentType = TYPE_WEB;
                        LoadWebpageTask loadWebpageTask = new LoadWebpageTask(true);
                        loadWebpageTask.execute(sharedText);
                    } else {
                        trackEvent("Load", "Intent", "Share Text", null);
                        LoadStringTask loadStringTask = new LoadStringTask(sharedText, TYPE_SHARE);
                        loadStringTask.execute();
                    }
                }
                else {
                    showSimpleAlertDialog(getString(R.string.error),getString(R.string.nothing_is_loaded),true);
                }
            }
        }
        else if(Intent.ACTION_VIEW.equals(action)) {
            String filePath = "";
            Uri data = intent.getData();
            // Return from the Pocket authorization flow. It is recognised by the custom scheme and
            // the authority together.
            if (data != null && data.getScheme().equals("pocketapp27487") && "authorizationFinished".equals(data.getEncodedAuthority())) {
                hPocket = new HandlePocket();
                hPocket.intentHandling();
                LoadStringTask loadStringTask = new LoadStringTask(null, 1);
                loadStringTask.execute();
            } else {
                // A null intent data or an unparsable URI ends up in the catch below, and filePath
                // stays empty.
                try {
                    URL url = new URL(data.getScheme(), data.getHost(), data.getPath());
                    // The scheme prefix is dropped to get a plain path. For example
                    // "file:/sdcard/a.txt" becomes "/sdcard/a.txt".
                    filePath = url.toString().replace("file:", "");
                } catch (Exception e) {
                    showSimpleAlertDialog(getString(R.string.error), getString(R.string.nothing_is_loaded), true);
                }
                if (filePath == null) {
                    showSimpleAlertDialog(getString(R.string.error), getString(R.string.nothing_is_loaded), true);
                }
                // The loader is chosen by MIME type, not by extension. Types not listed here start
                // no task.
                if ("text/plain".equals(type)) {
                    trackEvent("Load", "From File", "Text", null);
                    LoadFileTask loadFileTask = new LoadFileTask(new File(filePath));
                    loadFileTask.execute();
                } else if ("text/html".equals(type)) {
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
            // A launch without a send or view action starts the same task, with the same
            // arguments, as the Pocket branch.
            LoadStringTask loadStringTask = new LoadStringTask(null, 1);
            loadStringTask.execute();
        }
    }
    /**
     * Returns res unchanged unless a subject is given and res is exactly one non-empty line, a
     * blank line and a link line.
     */
    private String isFlipboard(String res, String s) {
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
     * Restores the last loaded text and the reading position, stored under keys prefixed with the
     * file name.
     */
    private void loadPreference() {
        // Splitting on runs of newlines keeps blank lines from producing empty paragraphs.
        paragraph = new ArrayList<String>(Arrays.asList(prefs.getString("Essay",
                getResources().getString(R.string.default_text)).split("\\n+")));
        // extractPage is called first because the page range check and the lookup below read
        // pageParaMapping.
        extractPage();
        currentFilename = prefs.getString(LAST_LOAD_FILE, "");
        currentPage = prefs.getInt(currentFilename+PAGE, 0);
        // A stored page outside the current mapping falls back to the first page.
        if (currentPage >= pageParaMapping.size() || currentPage < 0) {
            currentPage = 0;
        }
        int paraInPage = prefs.getInt(currentFilename+PARA, 0);
        // The stored paragraph is relative to its page. If page 2 starts at paragraph 40 and 3 is
        // stored, currentPara is 43.
        currentPara = pageParaMapping.get(currentPage) + paraInPage;
        currentPos = prefs.getInt(currentFilename+POS, 0);
        isEmpty = prefs.getBoolean(currentFilename+EMPTY, false);
        currentType = getType(currentFilename);
    }
    /**
     * Suffixes are checked before the "http" prefix, so a link ending in ".pdf" is typed as PDF.
     * Names that match nothing get TYPE_LAST.
     */
    private int getType(String filename) {
        // Locale.US keeps the lowercasing the same whatever the device locale is.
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
     * Resets the reader to a paused state with every control disabled. The controls stay off until
     * text is loaded.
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
        // 120 ms per word is 500 WPM. It holds until the WPM bar reports its progress.
        LAG_TIME = 120;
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
        fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(1000);
        // fillAfter keeps the views transparent once the one-second fade ends, until stopFadeOut
        // restores them.
        fadeOut.setFillAfter(true);
        isHiding = false;
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        seekBar = (SeekBar) findViewById(R.id.seekBar1);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                prefs.edit().putInt("WPM", seekBar.getProgress()).commit();
                // 60000/LAG_TIME turns the per-word delay back into words per minute for the event
                // value.
                trackEvent("MainScreen", "Navigations", "WPM Bar", (long) (60000/LAG_TIME));
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (haveAutoPause) {
                    changePause(true);
                }
            }
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // realWPM = (X) * WPM_interval <= WPM_Max;
                int realWPM = Math.min((progress + 1) * WPM_interval, WPM_Max);
                WPM.setText(""+realWPM);
                LAG_TIME = 60000 / realWPM;
                // An enabled play button marks loaded text. Before that, the time display is not
                // updated.
                if (playButton.isEnabled()) {
                    updateTime(0);
                }
            }
        });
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
        View.OnTouchListener isHidingListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // While the views are hidden, any touch only brings them back and is consumed.
                if (isHiding) {
                    stopFadeOut();
                    return true;
                }
                else if (isPause) {
                    boolean bool = gdt.onTouchEvent(event);
                    // Only a scroll that starts on the main layout counts. The text views clear
                    // the flag.
                    if (v != mainLayout) {
                        haveScrolled = false;
                    }
                    // Releasing after a scroll refreshes the button state and consumes the event.
                    if ((event.getAction() == MotionEvent.ACTION_UP) && haveScrolled) {
                        haveScrolled = false;
                        buttonState();
                        return true;
                    }
                    return bool;
                }
                // Touches during playback are not consumed.
                return false;
            }
        };
        setOptionsProperties();
        View[] allText = {tVL,tVLL,tVM,tVR,tVRR,mainLayout};
        for (View v: allText) {
            v.setOnTouchListener(isHidingListener);
        }
        currentFilename = "";
        everyWords = new HashMap<Integer,ArrayList<WordNode>>();
        pageParaMapping = new ArrayList<Integer>();
        // Seeded with 0 so that page 0 maps to paragraph 0 before any text is split into pages.
        pageParaMapping.add(0);
    }

}
