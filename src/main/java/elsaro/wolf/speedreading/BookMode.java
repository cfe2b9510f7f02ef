package elsaro.wolf.speedreading;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shows the "Essay" text a page at a time. Lines of the form <<Page n>> mark where each page
 * starts.
 */
public class BookMode extends ActionBarActivity{

	private String bookTitle;
	private ArrayList paragraphs;
	/**
	 * Holds the start index in paragraphs of each page, in ascending order. After splitPages it
	 * always has at least one entry, and pageCount equals its size.
	 */
	ArrayList pageOffsets;
	int pageIndex;
	private ImageView prevButton;
	private ImageView nextButton;
	private TextView pageText;
	private TextView ofPageText;
	EditText pageEdit;
	ListView paragraphList;
	SeekBar pageSeekBar;
	private Menu optionsMenu;
	SharedPreferences prefs;
	ArrayAdapter adapter;
	int mainTextColor;
	int bgColor;
	private int sideTextColor;
	float fontSize;
	int fontType;
	private boolean pageLabelMode;
	int pageCount;
	private boolean nightMode;
	private EasyTracker tracker;
	private ArrayList currentParagraphs;
	private int paraIndex;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState){
		Log.d("Elsaro Speed Reading BookMode", "BookMode onCreate!");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmode);
		
		// make fullscreen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		
		// Get Analytics tracker
		tracker = EasyTracker.getInstance(this);
		tracker.activityStart(this);
		
		// Load preferences
		loadPreferences();
		
		// The order matters. splitPages needs paragraphs, setupListeners needs pageCount, and
		// loadPage needs pageOffsets.
		try{
			
	        // Load text to display
	        loadText();
	        
	        // Split the text into pages
	        splitPages(); 
	        
	        // Initialise listeners
	        setupListeners();
	        
			// Load the current page into view
	        loadPage(); 
			
			// Scroll to the first paragraph on the page
			paragraphList.setSelection(paraIndex - ((Integer)pageOffsets.get(pageIndex)));
		}
		catch(Exception e){
			logError(e);
			showErrorDialog(getString(R.string.error), e.toString(), true);
		}
		catch(Error e){
			logError(e);
			showErrorDialog(getString(R.string.error), getString(R.string.out_of_memory), true);
		}
		
		
	}
	
	
	private void setupListeners(){
		
		// Show the page numbers
		pageEdit.setText(""+(pageIndex+1));
		ofPageText.setText(" "+getString(R.string.of)+" "+pageCount);
		
		// When the previous page button is clicked, go to previous page
        prevButton.setOnClickListener(new PrevPageClickListener(BookMode.this));
        
		// When the next page button is clicked, go to next page
        nextButton.setOnClickListener(new NextPageListener(BookMode.this));

        // Create the listener to detect Page number changes
        pageEdit.setOnEditorActionListener(new PageNumberEditorListener(BookMode.this));
        
        // Setup the seekbar listener to move to different pages
        pageSeekBar.setMax(pageCount-1);
		pageSeekBar.setProgress(pageIndex);
		pageSeekBar.setOnSeekBarChangeListener(new BookModePageSeekBarListener(BookMode.this));
	}
	
	/*
	 * Shows only the first paragraph of the current page
	 */
	protected void refreshParagraphs() {
		
		// Fill the paragraph array for the new page
	    currentParagraphs.clear();
		// Replaces the page's list with only its first paragraph.
		currentParagraphs.add((String)paragraphs.get((Integer)pageOffsets.get(pageIndex)));
	    
	    // Map the array to the paragraph list view
	    fillAdapter();
	    paragraphList.setAdapter(adapter);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		
		getMenuInflater().inflate(R.menu.bookmode, menu);
		optionsMenu = menu;
		
		// applyNightMode tints menu icons through optionsMenu, so it can only run once the menu
		// has been inflated.
		if(nightMode)
			applyNightMode();
		else
			optionsMenu.findItem(R.id.content).setIcon(R.drawable.ic_content);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		
		switch(item.getItemId()){
		case R.id.fontsize:
			// Show the set font size dialog
			showFontSizeDialog();
			break;
			
		case R.id.content:
			loadContent();
			break;
			
		case R.id.help:
			showHelp();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	
	private void showHelp(){
		
		trackEvent("Book Mode", "Menu", "Help", null);
		
		WebView wv = new WebView(BookMode.this);
		wv.setClickable(true);
        wv.loadUrl("file:///android_asset/bookmode.html");
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setUseWideViewPort(true);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setSupportZoom(true);
        wv.setOnKeyListener(new WebBackKeyListener(BookMode.this, wv));
        AlertDialog.Builder builder = new AlertDialog.Builder(BookMode.this);
        builder.setTitle(getString(R.string.help));
        builder.setView(wv);
        builder.setPositiveButton(getString(R.string.ok), null);
        // Only the OK button closes this dialog.
        builder.setCancelable(false);
		AlertDialog dialog = builder.show();
		fitDialogWidth(dialog);
	}
	
	private void showFontSizeDialog(){
		
		trackEvent("Book Mode", "Menu", "Font Size", null);
		
		AlertDialog.Builder fontSizeBuilder = new AlertDialog.Builder(BookMode.this);
		
		// Inflate the layout for the fontsize dialog box
		View fontView = View.inflate(new ContextThemeWrapper(BookMode.this, R.style.AppBaseTheme), R.layout.small_edit_box, null);
		fontSizeBuilder.setTitle(R.string.set_font_size);
		
		// Fill in the remaining dialog boxes
		((TextView)fontView.findViewById(R.id.smallTextView)).setText(this.getString(R.string.set_font_size) + " : ");
		((TextView)fontView.findViewById(R.id.smallTextView)).setTextColor(mainTextColor);
		fontView.setBackgroundColor(bgColor);
		
		EditText fontEditText = (EditText)fontView.findViewById(R.id.smallEditText);
		// The float size is shown truncated, so 20.5 appears as "20".
		fontEditText.setText(""+(int)fontSize);
		fontEditText.setTextColor(mainTextColor);
		fontSizeBuilder.setView(fontView);
		
		// When the positive button is clicked, change the font size
		fontSizeBuilder.setPositiveButton(R.string.ok, new FontSizeDialogListener(BookMode.this, fontEditText));
		
		// Listener for the negative button
		fontSizeBuilder.setNegativeButton(R.string.cancel, new BookModeNoOpDialogListener(BookMode.this));
		
		// Create and show the Dialog
		AlertDialog fontSizeDialog = fontSizeBuilder.create();
		fontSizeDialog.show();
		styleDialog(fontSizeDialog);
	}	
	
	
	/*
	 * Loads all the preferences
	 */
	private void loadPreferences() {
		
		// Get a reference to the SharedPreferences
    	prefs = getSharedPreferences("Paragraph",MODE_PRIVATE);			
		
    	// Get the book title, current page and paragraph number
		bookTitle = getIntent().getStringExtra("title");		
		pageIndex = getIntent().getIntExtra("page", 0);
		paraIndex = getIntent().getIntExtra("para", 0);
		nightMode = getIntent().getBooleanExtra("nightmode", false);
		bgColor = getIntent().getIntExtra("bgColor", MainActivity.DEFAULT_LIGHT_THEME[0]);
		sideTextColor = getIntent().getIntExtra("sideTextColor", MainActivity.DEFAULT_LIGHT_THEME[1]);
		mainTextColor = getIntent().getIntExtra("mainTextColor", MainActivity.DEFAULT_LIGHT_THEME[2]);
		fontSize = prefs.getFloat("bookmodeFontsize", 20.0F);	
		fontType = getIntent().getIntExtra("FontType", 0);
		
		setTitle(bookTitle);
		
		// Initialise the view elements
		paragraphList = (ListView) findViewById(R.id.paragraphList);
		prevButton = (ImageView) findViewById(R.id.dialogPrev);
		nextButton = (ImageView) findViewById(R.id.dialogNext);
		pageText = (TextView) findViewById(R.id.page);
		ofPageText = (TextView) findViewById(R.id.ofPara);
		pageEdit = (EditText) findViewById(R.id.setParaText);
		pageSeekBar = (SeekBar) findViewById(R.id.searchParaSeekBar);
		
		pageText.setTextColor(mainTextColor);
		ofPageText.setTextColor(mainTextColor);
		pageEdit.setTextColor(mainTextColor);
		paragraphList.setBackgroundColor(bgColor);
		this.getWindow().getDecorView().setBackgroundColor(bgColor);
		
		// The adapter is created here, so this must run before anything calls fillAdapter.
		createAdapter();
	}
	
	  @SuppressLint("NewApi")
	private void applyNightMode() {

			// Show the action bar title in red
			getSupportActionBar().setTitle(Html.fromHtml("<font color='#BB0000'>" + getTitle() + "</font>"));
			
			// Apply seekbar red filter
			try { pageSeekBar.getProgressDrawable().setColorFilter(0xFFBB0000, PorterDuff.Mode.SRC_IN); } catch(Exception e) { }
			try {
				
				// Tint the thumb on api 16 and above, otherwise use the red thumb drawable
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
					pageSeekBar.getThumb().setColorFilter(0xFFBB0000, PorterDuff.Mode.SRC_IN);
				else
					pageSeekBar.setThumb(getResources().getDrawable(R.drawable.red_scrubber_control_selector_holo_light));		
				
			} catch(Exception e) { }

			// Apply red filter to the page buttons and menu items
			prevButton.setColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_IN);			
			nextButton.setColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_IN);
			// This needs the menu to contain bookmodeSetting and content items.
			Drawable d = optionsMenu.findItem(R.id.bookmodeSetting).getIcon();
			// MULTIPLY keeps the icon's shading, while SRC_IN would flatten it to one colour.
			d.setColorFilter(0xFFBB0000, PorterDuff.Mode.MULTIPLY);
			optionsMenu.findItem(R.id.bookmodeSetting).setIcon(d);
			Drawable d2 = optionsMenu.findItem(R.id.content).getIcon();
			d2.setColorFilter(0xFFBB0000, PorterDuff.Mode.MULTIPLY);
			optionsMenu.findItem(R.id.content).setIcon(d2);
			
			// Colour the page number field and underline
			pageEdit.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_IN);
			pageEdit.setCursorVisible(false);
			
		}
	
	/*
	 * Loads the paragraphs of the current page into the list view
	 */
	final void loadPage() {
		
		// Compute the paragraph range for display
		computeParagraphRange();
		
		// Map the array to the paragraph list view
		fillAdapter();
	    paragraphList.setAdapter(adapter);
	    paragraphList.setDivider(null);
	    
	    // Handle clicks on a paragraph
	    paragraphList.setOnItemClickListener(new ParagraphPickListener(BookMode.this));
	    
	    // Update the state and appearance of the buttons
	    updateNavButtons();
	    
	    // Handle touches on the paragraph list
	    paragraphList.setOnTouchListener(new PinchZoomListener(BookMode.this));
	}
	
	
	private void computeParagraphRange() {

		// A page ends where the next one starts, and the last page ends at the paragraph count.
		// For offsets [0,4,9] and 12 paragraphs, page 2 covers 9..11.
		int startPara = (Integer)pageOffsets.get(pageIndex);
		int endPara = pageIndex < pageOffsets.size() - 1 ? (Integer)pageOffsets.get(pageIndex+1) : paragraphs.size();			
		// Copied because subList is a view. clear() in refreshParagraphs would otherwise remove
		// paragraphs from the book.
		currentParagraphs = new ArrayList(paragraphs.subList(startPara, endPara));
	}

	/*
	 * Populates the adapter with the text paragraphs. 
	 */
	private void fillAdapter() {
		
		// Clear the elements of the adapter
		adapter.clear();
		for(String para : (ArrayList<String>)currentParagraphs)
			adapter.add(para+"\n");
		adapter.notifyDataSetChanged();
	}

	/*
	 * Creates the adapter on View creation
	 */
	private void createAdapter() {
		
		// Create a StyledListAdapter
		adapter = new StyledListAdapter(BookMode.this, 
				this,
				android.R.layout.simple_list_item_1, 
				new ArrayList());
	}
	
	/*
	 * Reads and splits the text into paragraphs
	 */
	private void loadText() {

    	// Read the whole text from the preferences
		String essay = prefs.getString("Essay", getResources().getString(R.string.default_text));

		// If there is no text, use the default text
    	if(essay.equals(""))
    		essay = getResources().getString(R.string.default_text);

    	// paragraphs is initialized to the contents split into lines of text
    		paragraphs = new ArrayList(Arrays.asList(essay.split("\\n+")));
	}
	
	
	/*
	 * Searches the text for page breaks and updates the paragraph array and page offset array
	 */
	private void splitPages(){

		// Indices of paragraphs which follow a Page Break are stored in pageOffsets
		pageOffsets = new ArrayList<Integer>();
		
		// Filter out the page breaks from the paragraphs. Page breaks have the format <<Page %d>>
		for(int p=0; p<paragraphs.size();){
			// The whole paragraph must match, so "<<Page 3>> text" stays as text.
			if( ((String)paragraphs.get(p)).matches("<<Page \\d+?>>") ){
				// For example, [A, <<Page 2>>, B] gives offsets [0, 1] and paragraphs [A, B]:
				// paragraphs before the first marker form a page of their own. Consecutive markers
				// give equal offsets, meaning an empty page.
				if(pageOffsets.size() == 0 && p > 0)
					pageOffsets.add(0);
				pageOffsets.add(p); 	// after removal, p is where the next page begins
				paragraphs.remove(p);
			}
			else
				p++;
		}

		// If page breaks aren't available, default to only one page
		if(pageOffsets.size() == 0)
			pageOffsets.add(0);

		// Set the total count of the pages
		pageCount = pageOffsets.size();
	}

	/*
	 * Activates and enables the prev and next buttons if applicable
	 */
	private void updateNavButtons() {
		// If first page, disable the previous page button
		if(pageIndex == 0){
			prevButton.setEnabled(false);
			prevButton.setImageResource(R.drawable.ic_action_previous_grey);
		}
		else if (prevButton.isEnabled() == false){
			prevButton.setEnabled(true);
			prevButton.setImageResource(R.drawable.ic_action_previous);
		}
		
		// If last page, disable the next page button
		if(pageIndex == pageCount - 1){
			nextButton.setEnabled(false);
			nextButton.setImageResource(R.drawable.ic_action_next_grey);
		}
		else if (nextButton.isEnabled() == false){
			nextButton.setEnabled(true);
			nextButton.setImageResource(R.drawable.ic_action_next);
		}
	}
	
	/*
	 * Returns a typeface based on the supplied font type code
	 */
	Typeface makeTypeface(int type) {
		
		Typeface tempTypeface = Typeface.DEFAULT; 
		switch(type){
		case 0: tempTypeface = Typeface.DEFAULT; break;
		case 1: tempTypeface = Typeface.SERIF; break;
		case 2: tempTypeface = Typeface.MONOSPACE; break;
		case 3: 
			String fontPath = prefs.getString("FontPath", "");
			try{
				tempTypeface = Typeface.createFromFile(fontPath);
			}
			catch (Exception e){
				tempTypeface = Typeface.DEFAULT;
			}
			break;
		case 4:
			try {
	       	    tempTypeface = Typeface.createFromAsset(getAssets(), "fonts/Tangerine_Regular.tff");
			} catch (Exception e) {
				e.printStackTrace();
				tempTypeface = Typeface.DEFAULT;
			}
			break;
		}

		return tempTypeface;
	}
	
	/**
	 * Builds one table-of-contents entry per page, with summary text from at most the page's first
	 * five paragraphs. In label mode the title is "Page n". Otherwise the first paragraph is the
	 * title and up to four more form the content.
	 */
	private TitledText[] buildPageSummaries(){
		
		TitledText[] summaries = new TitledText[pageCount];
		for(int p=0; p<pageCount; p++){
			String title; 
			String content = "";
			
			try{
				int firstPara = (Integer)pageOffsets.get(p);
				int lastPara = p<pageOffsets.size()-1 ? (Integer)pageOffsets.get(p+1) : paragraphs.size();
				
				if(pageLabelMode){
					title = getString(R.string.page) + " " + (p+1);

					for(int i=firstPara; i < Math.min(firstPara + 5, lastPara); i++){
						content += (String)paragraphs.get(i) + " ";
				}}
				else{
					title = (String)paragraphs.get(firstPara);
					
					for(int i=firstPara + 1; i < Math.min(firstPara + 5, lastPara); i++){
						content += (String)paragraphs.get(i) + " ";
					}
				}
			}catch (Exception e){
				title = "N/A";
			}
			
			summaries[p] = new TitledText(BookMode.this, title, content);
		}

		return summaries;
	}
	
	private void loadContent(){

		trackEvent("Book Mode", "Menu", "Content", null);
		
		ListView listView = new ListView(BookMode.this);
		AlertDialog.Builder contentBuilder = new AlertDialog.Builder(BookMode.this);
		contentBuilder.setView(listView);
		contentBuilder.setTitle(getString(R.string.toc));
        contentBuilder.setNegativeButton(getString(R.string.cancel), null);
		
		// Show the dialog 
		AlertDialog dialog = contentBuilder.create();
		// styleDialog looks up the dialog's buttons and title views, which exist only once it is
		// shown.
		dialog.show();
		fitDialogWidth(dialog);
		styleDialog(dialog);
		
		// Attach an adapter to the list
		listView.setAdapter(createTocAdapter(buildPageSummaries()));
		// Rows match pages one to one, so the list opens at the current page.
		listView.setSelection(pageIndex);
		listView.setDivider(new ColorDrawable(sideTextColor));
		listView.setDividerHeight(1);
		listView.setOnItemClickListener(new BookItemClickListener(BookMode.this, dialog));
		listView.setOnItemLongClickListener(new BookModeItemLongClickListener(BookMode.this, dialog));
	}
	
	
	private ListAdapter createTocAdapter(TitledText[] summaries) {
		return new BookModeAdapter(BookMode.this, this, R.layout.library_list, 
				summaries, summaries);
	}

	/*
	 * Stops Analytics tracking
	 */
	@Override
	protected void onStop(){
		Log.d("Elsaro Speed Reading BookMode", "I onStop!");
		super.onStop();
		
        // Stop tracking
        EasyTracker.getInstance(this).activityStop(BookMode.this);
	}
	
	private void trackEvent(String category, String action, String label, Long value){

		tracker.send(MapBuilder.createEvent(category, action, label, value).build());
		
	}
	
	

	private void fitDialogWidth(AlertDialog dialog) {
		// Copies the current attributes so that only the width changes, to full screen width.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();  
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		dialog.getWindow().setAttributes(lp);
		}


	@SuppressLint("NewApi")
	private void styleDialog(AlertDialog dialog) {
		
		Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		
		if(neutralButton != null){
			neutralButton.setBackgroundColor(bgColor);
			neutralButton.setTextColor(mainTextColor);
		}
		if(negativeButton != null){
			negativeButton.setBackgroundColor(bgColor);
			negativeButton.setTextColor(mainTextColor);
		}
		if(positiveButton != null){
			positiveButton.setBackgroundColor(bgColor);
			positiveButton.setTextColor(mainTextColor);
		}

		Resources resources = dialog.getContext().getResources();
		// These look up the platform's own dialog layout ids by name.
		int titleTemplateId = resources.getIdentifier("title_template", "id", "android");
		int alertTitleId = resources.getIdentifier("alertTitle", "id", "android");
		int titleDividerId = resources.getIdentifier("titleDivider", "id", "android");
		int buttonPanelId = resources.getIdentifier("buttonPanel", "id", "android");
		
		LinearLayout.LayoutParams linLayout = (LinearLayout.LayoutParams)dialog.getWindow().getDecorView()
				.findViewById(titleTemplateId).getLayoutParams();
		linLayout.setMargins(0,0,0,0);
		// Padding is given in pixels, not dp.
		dialog.getWindow().getDecorView().findViewById(titleTemplateId).setPadding(16, 0, 16, 0);
		dialog.getWindow().getDecorView().findViewById(titleTemplateId).setLayoutParams(linLayout);
		dialog.getWindow().getDecorView().findViewById(titleTemplateId).setBackgroundColor(bgColor);
		
		if(nightMode){
			((TextView)dialog.getWindow().getDecorView()
					.findViewById(alertTitleId)).setTextColor(mainTextColor);
			// The title divider and a LinearLayout button panel are in the holo dialog layout only.
			try {
			dialog.getWindow().getDecorView()
			.findViewById(titleDividerId).setBackgroundColor(mainTextColor);
			// setDividerDrawable exists only from API 11.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				((LinearLayout)dialog.getWindow().getDecorView().findViewById(buttonPanelId)).setDividerDrawable(new ColorDrawable(mainTextColor));
			} catch(Exception e) { }
		}
	}


	public void logError(Throwable t){
		// Any failure while logging is swallowed, so reporting an error never throws into the
		// error path.
		try{
			tracker.send(MapBuilder.createException(new StandardExceptionParser(BookMode.this, null).getDescription("Caught: " + t.getMessage() + " at: "
			+ Thread.currentThread().getName(), t), Boolean.valueOf(false)).build());
		}
		catch (Exception e){}
		}


	private void showErrorDialog(String title, String message, final boolean exit){
			AlertDialog.Builder builder = new AlertDialog.Builder(BookMode.this);
			builder.setTitle(title);
			builder.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(R.string.ok, new FinishClickListener(BookMode.this, exit));
			if(exit) builder.setIcon(R.drawable.ic_warning);
			builder.show();
		}
}
