package elsaro.wolf.speedreading;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.ArrayList;
import java.util.Map;

public class MainActivity extends ActionBarActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private int currentType = 0;
	
	public static int timeDelayPause;
	public static int timeDelayPunc;
	
	private Map<Integer,ArrayList<WordNode>> everyWords;
	private ArrayList<String> paragraph;
	private ArrayList<WordNode> currentWords;
	
	private int currentPos;
	private int currentPara;
	private int currentPage;
	
	private int totalTime;
	private int totalTimeNoPunc;
	private int runningTime;
	private ArrayList<Integer> tempTimeAccurate;
	private ArrayList<Integer> timeRemaining;
	private ArrayList<Integer> timeRemainingNoPunc;
	
	private int LAG_TIME = 200;
	private Handler waitHandler = new Handler();
	private RelativeLayout mainLayout;
	private TextView tVL;
	private TextView tVM;
	private TextView tVR;
	private TextView tVLL;
	private TextView tVRR;
	private TextView tVPage;
	private TextView tVPara;
	private TextView tVTime;
	private ProgressBar progressBar;
	private ImageButton playButton;
	private SharedPreferences prefs;
	
	private int mainTextColor;
	private int bgColor;
	
	private BackgroundProcessTask BPT;
	private String currentFilename = "";
	private String currentTitle = "";
	
	private boolean isEmpty;
	private boolean converted;
	private boolean havePunctuation;
	
	private boolean isTotalTimer;

	private ArrayList<Integer> pageParaMapping;
	private int totalPages;
	private boolean isActivityRunning;
	private boolean isPageProcessReady;
		
	private int needLoad; //paragraphs
	private int countLoaded;
	private int countTime;
	
    private int leftoffset;
	private int rightoffset;
	
	private Dialog currentDialog;
	
	private int dialogPara;
	
	private GoogleApiClient mGoogleApiClient;
	
	private boolean isHiding;
	
	/**
	 * Returns the remaining time as "m:ss"-style text, e.g. 3725 seconds gives "1:02:05"; hours
	 * appear only when nonzero, minutes and seconds are always two digits.
	 */
	private String calculateTime(){
		int tempTime = 0;
		// With the total timer or an unconverted text, time is counted to the end of the whole
		// text; otherwise it is counted to the start of the next page.
		if (isTotalTimer || !converted) {
			if(havePunctuation){
				// Worked example: totalTime 500, LAG_TIME 200, runningTime 0 gives 100000 / 10000
				// = 10 seconds.
				tempTime = (totalTime*LAG_TIME - runningTime)/10000;
			}else{
				tempTime = (totalTimeNoPunc*LAG_TIME - runningTime)/10000;				
			}
		} else {
			if(havePunctuation){
				// On the last page there is no next page to measure to, so the whole-text total is
				// used.
				if(currentPage+1 >= pageParaMapping.size()){
					tempTime = (totalTime*LAG_TIME - runningTime)/10000;
				}else{
					// The next page's first paragraph comes from pageParaMapping, and its
					// cumulative estimate marks where this page ends.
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
	
	private boolean endOfText(){
		// The end is reached only at the last word of the last paragraph, and only once pages are
		// processed or the last page is showing.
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
		// Controls are re-enabled here unless they are hidden, so leaving the end state restores
		// them.
		if(!isHiding){
			playButton.setEnabled(true);
			mainLayout.setClickable(true);
		}
		return false;
	}
	
	private void setProgressBar(){
		// Guards the division below: with zero or one word the bar is full.
		if(currentWords.size() <= 1){
			progressBar.setProgress(progressBar.getMax());
		}else if (currentPos <= 0){
			progressBar.setProgress(0);		
		}else{
			// Multiplying before dividing keeps integer precision, e.g. max 100, pos 3, 7 words
			// gives 100*3/6 = 50.
			progressBar.setProgress(progressBar.getMax()*currentPos/(currentWords.size()-1));
		}
	}

	/**
	 * A negative offset joins up to -offset words before middlepos, a positive one up to offset
	 * words after it; zero gives "".
	 */
	private String combine(ArrayList<WordNode> currentWords, int middlepos, int offset){
		String temp = "";
		if (offset < 0){
			for (int count = Math.max(0, middlepos+offset); count < middlepos && count < currentWords.size(); count++){
				temp += currentWords.get(count).getString();
			}
		}else if(offset>0){
			int tempmin = Math.min(middlepos+offset+1, currentWords.size());
			for (int count = middlepos+1; count < tempmin && count < currentWords.size(); count++){
				temp += currentWords.get(count).getString();
			}
		}
		return temp;
	}
	
	/**
	 * True only for a non-empty string of digits; the value may still be too large for
	 * Integer.valueOf.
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
	
	private void updateText(){
		leftoffset = 0;
		rightoffset = 0;
		
		// Clamps currentPos into the current paragraph before indexing.
		if(currentPos < 0){
			currentPos = 0;
		}else if (currentPos >= currentWords.size()){
			currentPos = currentWords.size()-1;
		}
				
		tVL.setText(currentWords.get(currentPos).getleft());
		tVR.setText(currentWords.get(currentPos).getright());
		tVM.setText(currentWords.get(currentPos).getmiddle());
		
		tVLL.setText(combine(currentWords, currentPos-leftoffset, -100));
		tVRR.setText(combine(currentWords, currentPos+rightoffset, 100));
		isEmpty = false;
		setProgressBar();
	}
	
	private void setParaText(){
		int temp = currentPara+1;
		// Once pages are processed, the page number is derived from the paragraph through the page
		// map.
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
		if(currentType == 5){
			tVPage.setText(getString(R.string.page_of, temp, totalPages));
		}else if(currentType == 1 || currentType == 7){
			tVPage.setText(getString(R.string.section_of, temp, totalPages));
		}else{
			tVPage.setText(getString(R.string.chapter_of, temp, totalPages));			
		}
	}
	
	public boolean isSmallHead(String string) {
	    return string.matches("\\s*[a-z].*");
	}
	
	/**
	 * i1 is the item count for the dialog: paragraphs, or pages when opened from tVPage;
	 * dialogPara is 0-based, the edit box shows it 1-based.
	 */
	public void setPara(final View paraView) {
		final int i1;
		if(paraView!=tVPage){
			i1 = paragraph.size();
			dialogPara = currentPara;
		}else {
			i1 = totalPages;
			dialogPara = currentPage;
		}

		changePause(true);
		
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
		
		setParagraphDialogText(paraView, textview);
		
		bPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogPara = Math.max(0, dialogPara-1);
				setParagraphDialogText(paraView, textview);
				seekParaBar.setProgress(dialogPara);
				scrollView.scrollTo(0, 0);
				SetArrow(bPrev, bNext, dialogPara, i1);
			}});
		
		bNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogPara = Math.min(i1-1, dialogPara+1);
				setParagraphDialogText(paraView, textview);
				seekParaBar.setProgress(dialogPara);
				scrollView.scrollTo(0, 0);
				SetArrow(bPrev, bNext, dialogPara, i1);
			}});
		
		setParaText.setText("" + (dialogPara+1));
		ofPara.setText(" " + getString(R.string.of) + " " + i1);
		
		setParaText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
		@Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        	if (actionId == EditorInfo.IME_ACTION_DONE){
        		String temp = v.getText().toString();
        		if(!temp.equals("")){
        			try{
        				dialogPara = Integer.valueOf(temp)-1;
        			}catch (NumberFormatException e){return false;}
        			
        			// Typed numbers are clamped to 1..i1, so any out-of-range entry lands on the
        			// first or last item.
        			if (dialogPara > i1-1){dialogPara = i1-1;
        			}else if(dialogPara < 0){dialogPara = 0;}
        			
        			setParagraphDialogText(paraView, textview);
    				seekParaBar.setProgress(dialogPara);
    				scrollView.scrollTo(0, 0);
    				SetArrow(bPrev, bNext, dialogPara, i1);
    			}}
				return false;
			}});
		
		seekParaBar.setMax(i1-1);
		seekParaBar.setProgress(dialogPara);
		seekParaBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Until pages are processed, the preview is rendered only when the drag ends, not
				// on every step.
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
				SetArrow(bPrev, bNext, dialogPara, i1);
			}});
		
		SetArrow(bPrev, bNext, dialogPara, i1);
		
		textview.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				if(v!=tVPage){copyText(textview.getText().toString());}
				return false;
			}});
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                new ContextThemeWrapper(MainActivity.this,
                        R.style.AppBaseTheme));
		
		if(paraView!=tVPage){
			alertDialog.setTitle(getString(R.string.jump_to_paragraph)+"...");			
		}else if(currentType == 5){
			alertDialog.setTitle(getString(R.string.jump_to_page)+"...");
		}else if(currentType == 1 || currentType == 7){
			alertDialog.setTitle(getString(R.string.jump_to_section)+"...");			
		}else{
			alertDialog.setTitle(getString(R.string.jump_to_chapter)+"...");			
		}
		
		alertDialog.setView(view);

		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
						
				if(paraView!=tVPage){
					if (currentPara == dialogPara){return;} else{currentPara = dialogPara;}
				}else{
					// A page is reached by jumping to its first paragraph; choosing the current
					// one closes without reloading.
					if(isPageProcessReady){
						if(currentPara == pageParaMapping.get(dialogPara)){
							return;
						}else{
							currentPara = pageParaMapping.get(dialogPara);							
						}
					}else{
						// Before pages are processed, the page itself is loaded instead.
						currentPage = dialogPara;
						updatePage(currentPage, 0, -1);
					}
				}
				
				// Pending callbacks are cleared so only the new position keeps running.
				waitHandler.removeCallbacksAndMessages(null);		
				waitHandler.post(new Waiting(currentPara+0, 0, 0));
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
	 * Images change only when the enabled state flips; with size 1 both arrows are disabled.
	 */
	private void SetArrow(ImageView bPrev, ImageView bNext, int pos, int size){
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
	 * Units: 10 per space, sentence ends add timeDelayPause, other punctuation timeDelayPunc-10,
	 * plus a fixed 10+timeDelayPunc+timeDelayPause per paragraph, even without punctuation. E.g.
	 * "Hi, you." with pause 30, punc 20: 10+10+30+60 = 110.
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

	
	@Override
    protected void onPause() {
    	Log.d("Speed Read Project","I onPause!");
		// Preferences are saved before pausing so the position is stored even if the process ends.
		savePreferences();
    	changePause(true);
    	isActivityRunning = false;
    	// No dialog stays attached to a window that is going away.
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
		Log.d("Speed Read Project","I onStop!");
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
    protected void onDestroy() {
    	Log.d("Speed Read Project","I onDestroy!");
    	destroyBPTask();
        super.onDestroy();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);        
    }
    
    @SuppressLint("NewApi")
	private boolean finishLoading(){
    	destroyBPTask();
    	everyWords.clear();
    	countLoaded = 0;
    	countTime = 0;
    	
    	// An out-of-range paragraph is clamped to the last one; an empty text falls back to the
    	// default text.
    	if(currentPara >= paragraph.size() || currentPara < 0){
    		if(paragraph.size() == 0){
    			loadDefault();
    			return false;
    		}else{
    			currentPara = paragraph.size()-1;
    		}
    	}

    	totalTimeEstimate();
    	
    	// One -1 entry per paragraph, filled in later by the background task.
    	tempTimeAccurate = new ArrayList<Integer>();
    	for (int count = 0; count < paragraph.size(); count++){
    		tempTimeAccurate.add(-1);
    	}
		BPT = new BackgroundProcessTask();
		// From API 11, execute() runs tasks serially, so the thread pool is requested explicitly.
		if (Build.VERSION.SDK_INT >= 11) {
		    BPT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			BPT.execute();
		}
		
		// Blocks, polling every 100 ms, until the background task has produced the current
		// paragraph; needLoad tells it which one to load first.
		while (everyWords.get(currentPara) == null){
			try {
				needLoad = currentPara;
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		currentWords = everyWords.get(currentPara);
    	// A saved position beyond this paragraph restarts at its first word; an empty paragraph
    	// falls back to the default text.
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

    	
		// Runs after the controls are enabled so the end-of-text state can disable them again.
		endOfText();
		
		// The title falls back to one derived from the file path, then to the app name.
		if(currentTitle.equals("")&&!currentFilename.equals("")){
    		currentTitle = filePathtoTitle(currentFilename);
		}
  		
		if(!currentTitle.equals("")){
			setTitle(currentTitle);				
    	}else{
    		setTitle(getString(R.string.app_name));
    	}
	}
	
	private void loadDefault() {
    	destroyBPTask();
		// Removing the saved text and position keeps the next start from reloading the same text.
		prefs.edit().remove("Essay").remove("Pos").remove("Para").commit();
		
		// runOnUiThread allows this to be called from a background thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast toast = Toast.makeText(MainActivity.this, "Load from Default Text", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
				toast.show();
			}
			
		});
		
		new LoadStringTask(null, 1);
	}
	
	public void SaveLoadFile(boolean load){
		changePause(true);
		// Saving is allowed only once every page is processed; loading is always allowed.
		if(load||isPageProcessReady){
			new FileLoader(this, load).onCreateDialog(1000);
		}else{
			showSimpleAlertDialog(getString(R.string.cannot_save_file), getString(R.string.the_text_has_not_been_completely_loaded_), false);
		}
	}
}
