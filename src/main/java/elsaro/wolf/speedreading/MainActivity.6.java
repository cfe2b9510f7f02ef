package elsaro.wolf.speedreading;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.dropbox.chooser.android.DbxChooser;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.plus.Plus;
import java.io.File;
import java.util.ArrayList;

public class MainActivity extends ActionBarActivity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	private SharedPreferences prefs;
	private ArrayList<String> paragraph;
	private ArrayList<WordNode> currentWords;
	private TextView tVLL; // left of left
	private TextView tVL; // left
	private TextView tVM; // middle word
	private TextView tVR; // right
	private TextView tVRR; // right of right
	private boolean isPause;
	private int WPM_Max;
	private int WPM_interval;
	private Handler waitHandler = new Handler();
	private Menu mainMenu;
	private SeekBar seekBar;
	private int currentPage;
	private int currentPara;
	private int currentPos;
	private boolean isPageProcessReady;
	private boolean isEmpty;
	private ArrayList<Integer> timeRemaining;
	private ArrayList<Integer> timeRemainingNoPunc;
	private int totalTime;
	private int totalTimeNoPunc;
	private int targetColor;
	private int mainTextColor;
	private int sideTextColor;
	private int bgColor;
	private int fontsize;
	private boolean isTotalTimer;

	private Dialog currentDialog;
	private GoogleApiClient mGoogleApiClient;

	public void loadKindleApp() {
		changePause(true);
		// The Kindle loader only opens when this app data directory exists on external storage.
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
    public void loadDropboxChooser() {
    	DbxChooser mChooser = new DbxChooser("YOUR_DROPBOX_APP_KEY");
    	// The chosen file comes back through onActivityResult with request code 100.
    	mChooser.forResultType(DbxChooser.ResultType.FILE_CONTENT).launch(this, 100);
    }
	public void loadGDriveConnect() {
		// The loading dialog stays up until the connection callbacks report back. The client is
		// built once and reused on later calls.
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
	 * Shows no current word, with the text around currentPos split between the outer views.
	 * moveWord reads isEmpty to correct its step back.
	 */
	private void updateTextEmpty() {
		tVM.setText("");
		tVLL.setText(combine(currentWords, currentPos + 1, -100));
		tVL.setText("");
		tVR.setText("");
		tVRR.setText(combine(currentWords, currentPos, 100));
		isEmpty = true;
		buttonState();
	}
	private void updateOnlyRRText() {
		tVM.setText("");
		tVLL.setText("");
		tVL.setText("");
		tVR.setText("");
		// Shows the whole current paragraph in the far-right view only.
		tVRR.setText(paragraph.get(currentPara));
		tVRR.invalidate();
	}
	/**
	 * At the last word, moves to the next paragraph with position -1, or loads the next page once
	 * paragraphs run out. Pending steps are always removed before a new Waiting is posted, so only
	 * one reading chain runs at a time.
	 */
	private void changePara(final int type) {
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
	 * Both lists hold running totals: entry i is the sum of the estimates for paragraphs 0..i, so
	 * the last entry equals the matching total. One list uses timeEstimate with true, the other
	 * with false.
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
	 * A tap while playing only pauses. While paused, the middle view is ignored, the left views
	 * step back and the right views step forward, crossing paragraph edges.
	 */
	public void moveWord(View v) {
		if (!isPause) {
			changePause(true);
		} else if (!v.equals(tVM)) {
			stopFadeOut();
			if (v.equals(tVLL) || v.equals(tVL)) {
				// In the empty state the position is bumped first, so the step back redisplays
				// currentPos itself instead of the word before it.
				if (isEmpty) {
					currentPos++;
				}
				if (currentPos == 0) {
					if (currentPara == 0) {
						return;
					} else {
						currentPara--;
						waitHandler.removeCallbacksAndMessages(null);
						// Going back starts the previous paragraph from -1, but going forward
						// starts the next one at 0.
						waitHandler.post(new Waiting(currentPara, -1, 0));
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
						waitHandler.post(new Waiting(currentPara, currentPos, 0));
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
	private CharSequence getSpanString() {
		String s1 = currentWords.get(currentPos).getString();
		SpannableString mString1 = new SpannableString(s1);
		mString1.setSpan(new ForegroundColorSpan(targetColor), 0, s1.length(), 0);
		// The ±size counts make combine cover the whole paragraph on each side of the colored
		// word.
		SpannableString mString2 = new SpannableString(combine(currentWords, currentPos, -currentWords.size()));
		SpannableString mString3 = new SpannableString(combine(currentWords, currentPos, currentWords.size()));
		return TextUtils.concat(mString2, mString1, mString3);
	}
	/**
	 * Keeps at most 60 characters before the highlighted span and prefixes "..." only when text
	 * was cut. For example, spanstart 100 keeps characters from 40. Requires 0 <= spanstart <=
	 * spanend <= string length.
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
	private void showSimpleAlertDialog(final String title, final String text, final boolean close) {

		// Posted to the UI thread so the loaders can call this from other threads.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);

				alert.setTitle(title).setMessage(text).setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {

								// The dialog cannot be cancelled, so OK is the only way out:
								// finish when asked, or when no text is loaded, otherwise resume
								// and redraw.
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
	 * Counts U+FFFD replacement characters, which decoders insert for bytes they cannot map.
	 */
	private int countinvalid(String input) {
		int count = 0;
		for (int i = 0; i < input.length(); i++) {
			if (input.charAt(i) == '\uFFFD')
				count++;
		}
		return count;
	}
	private void setWPMMaxDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		View view = View.inflate(new ContextThemeWrapper(this, R.style.AppBaseTheme), R.layout.small_edit_box, null);
		alert.setTitle(R.string.wpm_maximum);
		((TextView) view.findViewById(R.id.smallTextView)).setText(getString(R.string.set_wpm_maximum_to));
		final EditText editText = (EditText) view.findViewById(R.id.smallEditText);
		editText.setText(new StringBuilder().append(WPM_Max).toString());

		alert.setView(view);

		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String temp = editText.getText().toString();
				if (!temp.equals("")) {
					try {
						// valueOf throws before assigning, so bad input leaves WPM_Max unchanged.
						// Empty input is skipped the same way.
						WPM_Max = Integer.valueOf(temp);
					} catch (NumberFormatException ex) {
						return;
					}
					if (WPM_Max <= 1) {
						WPM_interval = 2;
					}
					// An interval above the maximum becomes half of it, e.g. max 300 with interval
					// 400 gives 150.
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
	private void setWPMIntervalDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		View view = View.inflate(new ContextThemeWrapper(this, R.style.AppBaseTheme), R.layout.small_edit_box, null);
		alert.setTitle(R.string.wpm_interval);
		((TextView) view.findViewById(R.id.smallTextView)).setText(R.string.set_wpm_interval_to);
		final EditText editText = (EditText) view.findViewById(R.id.smallEditText);
		editText.setText(new StringBuilder().append(WPM_interval).toString());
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
					// Clamped to half the maximum first, then raised to at least 1, so max 1 with
					// interval 5 gives 0 and then 1.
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
	private void ChangeColorDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final View view = View.inflate(new ContextThemeWrapper(this, R.style.AppBaseTheme), R.layout.color_picker, null);
		// Tab order BG, Side, Main, Target must match currentcolor and the colors array passed to
		// changeBG.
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
		// A TabHost looked up by id needs setup() before tabs can be added.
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
				// Final copies so the listener keeps its own tab and channel.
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
							((RelativeLayout) view.findViewById(R.id.AllTheTextLayout)).setBackgroundColor(combineColor(color));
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
				// The listener is attached first, so setting the stored value updates the label
				// and preview whenever it differs from the bar's current progress.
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
				// 4 marks the custom color choice, matching the themeCustomize menu item checked
				// below.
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
	 * Inverse of combineColor for index 0 = red, 1 = green, 2 = blue. Alpha is dropped, and any
	 * other index gives 0.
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
		// Each component must be 0–255 or it spills into its neighbor. The 0xFF00 start ends up as
		// alpha 0xFF after both shifts, e.g. (255, 128, 0) gives 0xFFFF8000.
		return ((((0xFF00 + rgb[0]) << 8) + rgb[1]) << 8) + rgb[2];
	}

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
					// Seekbar progress is offset by 10, so progress 0 is size 10 and a font size
					// of 24 is progress 14.
					tV[i].setTextSize(progress + 10);
				}
				((TextView) view.findViewById(R.id.size)).setText(getString(R.string.font_size) + (progress + 10));
			}
		});
		// Set after the listener so the preview and size label reflect the current font.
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
}
