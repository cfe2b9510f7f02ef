package elsaro.wolf.speedreading;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;

public class MainActivity extends ActionBarActivity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
		
	private Menu mainMenu;
	private SharedPreferences prefs;
	/**
	 * Milliseconds per word. 200 matches 300 WPM.
	 */
	private int LAG_TIME = 200;

	private BackgroundProcessTask BPT;
	private Dialog currentDialog;

	private TextView WPM;
	private int WPM_Max,
			WPM_interval;

	private TextView tVL,
			tVLL,
			tVM,
			tVR,
			tVRR,
			tVMarkerAbove,
			tVMarkerBelow,
			tVPage,
			tVPara,
			tVTime;

	private ImageButton backButton,
			ffButton,
			nextButton,
			playButton,
			rewButton;
	private ProgressBar progressBar;
	private SeekBar seekBar,
			seekBarORP;
	private RelativeLayout mainLayout;
	private int screenwidth;

	private String wordlist; // list of words to not count periods
	public static int timeDelayBracket, // Value for bracket delay modifier
			timeDelayDash,
			timeDelayCapital, 
			timeDelayNumber,
			timeDelayPunc,
			timeDelayPause, 
			longWordDelay; 
	private boolean single,
			havePunctuation, // if there are punctuation pauses
			haveTarget; // if targeting is on
	private boolean haveHiding,
			isHiding;
	private boolean haveMarker,// If there is a marker 
			haveAutoPause;
	private boolean haveTimer, // Option for if a timer or progress bar should
							// be displayed
			isTotalTimer;
	private boolean infoPosOriginal;

	private int orpPosL, // orp position for landscape
			orpPosP; // orp position for portrait

	private int fontsize, // Font size of Text
			fontType; // Font Type of the text

	private int bgColor, // Background color
			sideTextColor, // Color of side text
			mainTextColor, // Color of main textview
			targetColor; // Color of target
						
	private boolean isLandscape;

	// dThemes = Default Themes
	private static final int DEFAULT_DARK_THEME[] = { Color.BLACK, // 0 = BG
			0xff1c1c1c, // 1 = Dull Words
			Color.WHITE, // 2 =Main Text
			Color.RED };// 3 = Target
	private static final int DEFAULT_LIGHT_THEME[] = { Color.WHITE, // 0 = BG
			0xffE3E3E3, // 1 = Dull Words
			Color.BLACK, // 2 = Main Text
			Color.RED };// 3 = Target

	private static final int DEFAULT_SEPIA_THEME[] = { 0xfff5deb3, // 0 = BG
			0xffd9c297, // 1 = Dull Words
			0xff704214, // 2 = Main Text
			Color.RED };// 3 = Target
						

	private String currentDirectory = "";
	private String currentFilename = "";

	/******************************** END: SMembers ********************************/

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that reaches the activity ends the control hiding and confirms an open ORP
		// slider.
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
		// Re-enables every control so the reader is usable again once the ORP slider is hidden.
		View[] allView = { tVPara, tVPage, playButton, nextButton, ffButton,
				backButton, rewButton, progressBar, seekBar, WPM, // Button
				(TextView) findViewById(R.id.textView1), tVTime };
		View[] allText = { tVL, tVLL, tVM, tVR, tVRR };
		for (View i : allView) {
			i.setClickable(true);
		}
		seekBar.setEnabled(true);
		for (View i : allText) {
			i.setClickable(true);
		}
		mainLayout.setClickable(true);
		// Only a confirm stores the slider value, scaled by 5, under the key for the current
		// orientation; cancelling snaps the text back to the saved position instead.
		if (confirm) {
			if (isLandscape) {
				orpPosL = seekBarORP.getProgress() * 5;
				prefs.edit().putInt("ORPPosL", orpPosL).commit();
			} else {
				orpPosP = seekBarORP.getProgress() * 5;
				prefs.edit().putInt("ORPPosP", orpPosP).commit();
			}
		} else {
			setAllTextMargin(-1);
		}
		seekBarORP.setVisibility(View.GONE);
	}

	private void destroyBPTask() {
		// Does nothing when no task has been created.
		if (BPT != null) {
			BPT.cancel(true);
		}
	}

	/**
	 * A progress of -1 restores the saved position for the current orientation; saved values are
	 * progress * 5, so dividing by 5 recovers the slider step.
	 */
	private void setAllTextMargin(int progress) {
		getScreenWidth();
		if (progress == -1) {
			if (isLandscape) {
				progress = orpPosL / 5;
			} else {
				progress = orpPosP / 5;
			}
		}
		RelativeLayout allText = (RelativeLayout) findViewById(R.id.AllTheTextLayout);
		RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) allText.getLayoutParams();
		// The text layout is shifted by moving both margins. With width 1080 and progress 10 both
		// margins are -540; with progress 4 they are -864 and -216.
		lParams.setMargins((int) (-screenwidth * (1 - progress * .05)), 0,
				(int) (-screenwidth * (progress * .05)), 0);
		allText.setLayoutParams(lParams);
	}

	private void updateFont() {
		tVL.setTextSize(fontsize);
		tVM.setTextSize(fontsize);
		tVR.setTextSize(fontsize);

		tVLL.setTextSize(fontsize);
		tVRR.setTextSize(fontsize);

		// Marker text is a fifth of the main size, so 50 gives 10.
		tVMarkerAbove.setTextSize(fontsize / 5);
		tVMarkerBelow.setTextSize(fontsize / 5);

		// Reapplied here so the markers pick up the new size.
		setHaveMarker(haveMarker);

		prefs.edit().putInt("FontSize", fontsize).commit();

	}

	private int seekbarMaxInt() {
		// Slider steps for the WPM bar. With the defaults of 1000 and 50 this is 999 / 50 = 19.
		return (WPM_Max - 1) / WPM_interval; // Normalize to max
	}

	/**
	 * Fonts and colors are applied before the WPM slider is set, and the margins are set last.
	 */
	private void setOptionsProperties() {

		updateFont();
		setColors();
		changeFont(fontType);
		setHaveTarget(haveTarget);
		setHaveTimer(haveTimer);

		// Set the WPM
		seekBar.setMax(seekbarMaxInt());

		// Without a saved speed the slider starts at half its range.
		seekBar.setProgress(prefs.getInt("WPM", seekbarMaxInt() / 2));
		// Set the delayTime for the seekbar

		LAG_TIME = 60000 / Integer.valueOf(WPM.getText().toString());
		// 60000 (ms) = 1 (min)
		setAllTextMargin(-1);
	}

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
		WPM_interval = prefs.getInt("WPM_interval",
				Math.min(WPM_Max, (int) (1000 * .05)));

		timeDelayCapital = prefs.getInt("timeDelayCapital", 20);
		timeDelayNumber = prefs.getInt("timeDelayNumber", 20);

		timeDelayBracket = prefs.getInt("timeDelayBracket", 20);
		timeDelayDash = prefs.getInt("timeDelayDash", 30);
		timeDelayPunc = prefs.getInt("timeDelayPunc", 30);
		timeDelayPause = prefs.getInt("timeDelayPause", 40);
		longWordDelay = prefs.getInt("longwordDelay", 0);

		// Entries are separated by newlines, and the pattern built below comes from this list.
		wordlist = prefs.getString("WordList", "A.D.\nal.\na.m." + "\nB.C.\nca."
				+ "\ncf.\nC.V.\nDr." + "\ne.g.\netc.\ni.e.\nMr.\nMrs.\nMs."
				+ "\nPh.D.\np.m.\nU.S.\nw/o\n*-te");
		isTotalTimer = prefs.getBoolean("isTotalTimer", true);

		orpPosL = prefs.getInt("ORPPosL", 50);
		orpPosP = prefs.getInt("ORPPosP", 50);
		createNewPattern(wordlist);
		// Values 1 to 3 pick a built-in theme. Any other value reads the saved custom colors,
		// falling back to the light theme.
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
				// Collapses the search field once a search has been submitted.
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
		// ColorPref 4 marks the customize item; any value outside 1 to 4 leaves no theme checked.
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

		// A custom action view gives the library item both a tap (open library) and a long press
		// (add bookmark).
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

		// The drawable is taken from the typed array before it is recycled.
		bookmarkView.setBackground(drawableFromTheme);
		// Horizontal padding is twice the vertical padding.
		bookmarkView.setPadding(padding * 2, padding, padding * 2, padding);

		bookmarkView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openLibrary();
				trackEvent("Menu", "Main", "Library", null);
			}
		});
		MenuItemCompat.setActionView(menu.findItem(R.id.Library), bookmarkView);

		// The logout item is shown only after a Google login has been recorded.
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
		// A bookmark needs a saved file name; with an empty name only an alert is shown.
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
			// This empty listener only creates the positive button; its real click handler is
			// attached after the dialog is shown.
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
			// getButton below returns null until the dialog has been shown, so show() must come
			// first.
			dialog.show();
			currentDialog = dialog;
			// replaces the default handler so the dialog stays open on an empty name
			Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					String tempString = input.getText().toString();
					// An empty name keeps the dialog open and puts focus back on the field.
					if (tempString.equals("")) {
						Toast.makeText(getBaseContext(), "Invalid Name",
								Toast.LENGTH_SHORT).show();
						input.requestFocus();
					} else {

						savePreferences(tempString);
						if (dialog.isShowing()) {

							dialog.dismiss();
						}
					}
				}
			});

		}
	}

}
