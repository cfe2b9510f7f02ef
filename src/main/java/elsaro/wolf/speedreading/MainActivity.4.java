package elsaro.wolf.speedreading;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.google.android.gms.common.api.GoogleApiClient;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class MainActivity extends ActionBarActivity implements
GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private ImageButton ffButton, rewButton, playButton, nextButton, backButton;
	private TextView tVL, tVM, tVLL, tVR, tVRR, tVPage, tVPara, WPM, tVTime, tVMarkerAbove, tVMarkerBelow;
	private ArrayList<String> paragraph;
	private int currentType = 0, currentPage, currentPara, totalPages, currentPos, LAG_TIME = 200, runningTime, 
	totalTime, targetColor, mainTextColor, bgColor, sideTextColor, fontType;
	private Map<Integer,ArrayList<WordNode>> everyWords;
	private ArrayList<WordNode> currentWords;
	private ArrayList<Integer> timeRemaining, timeRemainingNoPunc, pageParaMapping;
	private boolean isPause, haveAutoPause, haveTimer, isTotalTimer, havePunctuation, 
	converted, isEmpty, haveTarget, haveHiding, single, isHiding, haveMarker, isActivityRunning;
	private boolean needUpdateView;
	private int needLoad;
	private Handler mHandler = new Handler();
	private Menu mainMenu;
	private LibraryOperations libraryOperations;
	private SharedPreferences prefs;
	private RelativeLayout mainLayout;
	private SeekBar seekBarORP;
	private AsyncTask currentlyRunning;
	private String currentFilename = "", currentTitle = "";
	private boolean isPageProcessReady;
	private Dialog currentDialog;
	private boolean haveScrolled;
	EasyTracker easyTracker;

	@SuppressLint("NewApi")
	private void copyText(String text) {
		// Below API 11 only the older text ClipboardManager exists.
		if (Build.VERSION.SDK_INT < 11) {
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
	
	private void setHavePunctuation(boolean check) {
		havePunctuation = check;
		// Recomputes the displayed time for the new punctuation mode.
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

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent e) {
		if (isHiding) {
			stopFadeOut();
		}
		boolean result = true;
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Playback is paused before any dialog or exit, whichever branch runs.
			changePause(true);
			if (seekBarORP.getVisibility() == View.VISIBLE) {
				confirmORPPos(false);
			} else if (currentlyRunning != null) {
				// cancel() returns false when the task can no longer be cancelled, so the activity
				// is closed instead.
				if (!currentlyRunning.cancel(true)) {
					finish();
				}
			} else {
				finish();
			}
			break;
		case KeyEvent.KEYCODE_MENU:	
			mainMenu.performIdentifierAction(R.id.Setting, 1);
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

	public void buttonPlay(View view) { 
		// After a scroll, the next tap on the layout is swallowed once; the play button itself
		// always acts.
		if ((!haveScrolled || view.equals(playButton)) && currentWords != null) {
			backButton.setEnabled(true);
			rewButton.setEnabled(true);
			changePause(!isPause);
			if(!isPause) {
				if(haveHiding) {
					startFadeOut();
				}
				// At or past the last word, playing advances to another paragraph instead of
				// restarting the word loop.
				if (currentPos >= currentWords.size() - 1) {
					changePara(2);
				} else {
					mHandler.post(runnable);
				}
			}
			trackEvent("MainScreen","Buttons","Play",null);
		} else {
			haveScrolled = false;
		}
	}

	public void buttonRewind(View view) {
		if (totalPages == 1) {
			if(!(currentPos == 0 && currentPara == 0)) {
				// Pauses when auto-pause is on, otherwise keeps the current play state.
				changePause((haveAutoPause || isPause));
				// Single-page text: rewind jumps back 10 paragraphs, stopping at 0.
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
					// Without the page-to-paragraph map the page has to be loaded asynchronously.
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

	public void buttonBack(View view) {
		if(!(currentPos == 0 && currentPara == 0 && currentPage == 0)) {
			changePause(haveAutoPause || isPause);
			// Mid-paragraph while paused, Back restarts the paragraph; otherwise it moves to the
			// previous paragraph or page.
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
		if (totalPages == 1) {
			if(currentPara >= paragraph.size()-1) {
				return;
			}
			changePause((haveAutoPause || isPause));
			// Fast forward jumps 10 paragraphs, stopping at the last one.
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
		// From API 11 execute() runs tasks one at a time, so the thread pool lets page loads run
		// alongside other tasks.
		if (Build.VERSION.SDK_INT >= 11) {
			LPT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			LPT.execute();
		}
	}

	@SuppressLint("NewApi")
	private void getPagePreview(int page, TextView textView) {
		if (Build.VERSION.SDK_INT >= 11) {
			(new PreviewPageTask(page, textView)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			(new PreviewPageTask(page, textView)).execute();
		}
	}

	private void waitForNewPara() {
		// Clamp first so an overshooting jump lands on the last paragraph.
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
			// Fast forward moves by paragraph on single-page text and by page otherwise, so it is
			// disabled at a different end in each case.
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

	private void changePause(boolean isPauseChange) {
		if (isPauseChange) {
			playButton.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_media_play));
			// The screen is kept on only while playing.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setDimButtons(false);
		} else {
			playButton.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_media_pause));
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setDimButtons(true);
		}
		isPause = isPauseChange;
	}

	private void savePreferences(String... tempName) {
		// Returning here keeps paragraph.get(0) and paragraph.get(currentPara) below in range.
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
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			Date date = new Date();
			// With no name this is an autosave that also writes the resume position to prefs; with
			// a name it is a bookmark and prefs are left untouched.
			String dateString = dateFormat.format(date);
			
			if (currentTitle.equals("") && !currentFilename.equals("")) {
				currentTitle = filePathtoTitle(currentFilename);
			}

			if (currentPara >= paragraph.size()) {//Assuming paragraph.size>0
				currentPara = paragraph.size()-1;
			}
			// Clamped so pageParaMapping.get(currentPage) below stays in range.
			currentPage = Math.min(findPageFromMap(currentPara,0),pageParaMapping.size()-1);

			if (!converted) { //Normal
				if (tempName.length == 0) {
					prefs.edit()
					.putInt(currentFilename+"Para", currentPara)
					.putInt(currentFilename+"Pos", currentPos)
					.putBoolean(currentFilename+"Empty", isEmpty)
					.putInt(currentFilename+"Page", currentPage).commit();
				}
				if (!currentFilename.equals("")) {
					libraryOperations.updateBook(	currentTitle, //Title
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
					// In converted mode Para is stored relative to the start of its page, e.g.
					// paragraph 57 on a page starting at 50 is saved as 7.
					prefs.edit()
					.putInt(currentFilename+"Para", currentPara-pageParaMapping.get(currentPage))
					.putInt(currentFilename+"Pos", currentPos)
					.putBoolean(currentFilename+"Empty", isEmpty)
					.putInt(currentFilename+"Page", currentPage).commit();
				}
				if (!currentFilename.equals("")) {
					double tempPercent;
					if(currentPara == paragraph.size()-1 && currentPos == currentWords.size()-1) {
						tempPercent = 100.0;
					} else {
						// The +0.01 keeps the divisor non-zero when totalTime is 0. Example:
						// runningTime 6000, totalTime 60, LAG_TIME 200 gives 6000*100/12000.01,
						// about 50%.
						tempPercent = runningTime*100.0/(totalTime*LAG_TIME+0.01);
					}
					int currentNext;
					try {
						// Paragraphs on this page: the last page runs to the end of the list,
						// others end where the next page starts.
						if (currentPage==totalPages-1) {
							currentNext = paragraph.size()-pageParaMapping.get(currentPage);
						} else {
							currentNext = pageParaMapping.get(currentPage+1) - pageParaMapping.get(currentPage);
						}
					} catch (Exception e) {
						// Any lookup failure falls back to counting every loaded paragraph.
						currentNext = paragraph.size();
					}
					libraryOperations.updateBook(	currentTitle, //Title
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

	private void sendException(Exception e) {
		// Tracker failures are ignored so the error alert below is still shown.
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
	
	private String filePathtoTitle(String filepath) {
		String tempString = filepath.substring(filepath.lastIndexOf('/')+1);
		int c = tempString.lastIndexOf(".");
		// ".fb2.zip" counts as one extension, e.g. "/books/tale.fb2.zip" gives "tale" and
		// "notes.txt" gives "notes"; a name without a dot gives "".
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
	 * Expects at least four colours in the order background, side text, main text, target; they
	 * are saved only when ColorPref is 4.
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

	private void setColors() {
		getWindow().getDecorView().setBackgroundColor(bgColor);
		// In single mode the outer words are drawn in the background colour, which hides them.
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
		// Reapplies the marker state so the markers pick up the new colour; this also rewrites the
		// HaveMarker pref.
		setHaveMarker(haveMarker);
		((TextView)findViewById(R.id.textView1)).setTextColor(mainTextColor);
	}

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
		// The dialog is shown only while the activity is running.
		if (isActivityRunning) {
			currentDialog = alert.show();
		}
	}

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

	private void updateTime(int cflag) { 
		// These checks keep every get() below in range; if any fails the display is left
		// unchanged.
		if(timeRemaining != null && currentWords != null && timeRemainingNoPunc != null 
				&& currentPara<timeRemaining.size() 
				&& currentPos<currentWords.size()) {
			if (totalPages == 1) {
				isTotalTimer = true;
			}
			if (cflag == 0) {
				if (currentPos <= 0 && currentPara == 0) {
					runningTime = 0;
				}
				if (currentPos >= 0) {
					int temp;
					if (havePunctuation) {
						if (currentPara>0) {
							temp = timeRemaining.get(currentPara-1);
						} else {
							temp = 0;
						}
						runningTime = (currentWords.get(currentPos).getRuntime()+temp)*LAG_TIME;
					} else {
						if (currentPara>0) {
							temp = timeRemainingNoPunc.get(currentPara-1);
						} else {
							temp = 0;
						}
						// Without punctuation, time is interpolated inside the paragraph. Example:
						// 100 before it, 150 through it, word 4 of 10: 100 + 50*5/10 = 125, times
						// 200 = 25000. Multiplying before dividing keeps integer precision.
						runningTime = (temp+((timeRemainingNoPunc
								.get(currentPara)
								-temp)
								*(currentPos+1)/currentWords.size()))
								*LAG_TIME;
					}
				}
			} else if(cflag != 0) {
				// A non-zero cflag shifts the time by cflag*10 units, e.g. cflag 1 adds 10*200 =
				// 2000.
				runningTime = runningTime + cflag*10*LAG_TIME;
			}
			if(isTotalTimer) {
				// The total can only be shown once page processing has finished; until then a
				// placeholder is shown.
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
}
