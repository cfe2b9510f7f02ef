package elsaro.wolf.speedreading;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.chooser.android.DbxChooser;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.DriveId;
import java.io.File;

public class MainActivity extends ActionBarActivity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	// Color constants
	private static final int DEFAULT_DARK_THEME[] = { Color.BLACK,
			0xFF1C1C1C, Color.WHITE, Color.RED };
	private static final int DEFAULT_LIGHT_THEME[] = { Color.WHITE,
			0xFFE3E3E3, Color.BLACK, Color.RED };
	private static final int DEFAULT_SEPIA_THEME[] = { 0xFFF5DEB3, 0xFFD9C297,
			0xFF704214, Color.RED };

	private boolean single; // turn on single mode
	private boolean isLandscape; // managing orientation change
	private int orpPosL; // ORP position for landscape
	private int orpPosP; // ORP position for portrait
	private boolean haveMarker; // have background marker
	private ProgressBar progressBar; // progress bar
	private SeekBar seekBar; // seek bar for time
	private SeekBar seekBarORP; // seek bar to change orp position
	private ImageButton playButton; // play button
	private ImageButton nextButton; // next button
	private ImageButton ffButton; // ff button
	private ImageButton backButton; // back button
	private ImageButton rewButton; // rew button
	private TextView tVL; // TextView of left chunk
	private TextView tVLL; // TextView of left left chunk
	private TextView tVM; // TextView of middle character
	private TextView tVR; // TextView of right chunk
	private TextView tVRR; // TextView of right right chunk
	private TextView tVMarkerBelow; // TextView of marker below
	private TextView tVTime; // TextView of time
	private TextView tVPara; // TextView of para
	private TextView tVPage; // TextView of page
	private TextView WPM; // TextView of WPM
	private RelativeLayout mainLayout;
	private SharedPreferences prefs; // Shared Preferences for settings
	private DriveId mGoogleFileDriveId; // File DriveId from Drive API
	private boolean infoPosOriginal;
	private boolean isHiding;
	private boolean isEmpty;

	private int screenwidth;

	private Handler menuHandler = new Handler();

	// Reopens a submenu after one of its items was selected
	private class keepPopUp implements Runnable {
		private int id;

		keepPopUp(int input) {
			id = input;
		}

		@Override
		public void run() {
			// Needs mainMenu to be set when this runs.
			mainMenu.performIdentifierAction(id, 0);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (isHiding && item.getItemId() != R.id.SingleMode)
			stopFadeOut();
		// Reading is paused before any menu action, and a pending ORP adjustment is confirmed
		// first.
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
			// Each entry that loads new text calls savePreferences() first; saving text to a file
			// does not.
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
			// commit() writes synchronously, so the logout flag is stored before
			// loadGDriveConnect() runs.
			prefs.edit().putBoolean("GoogleLogout", true).commit();
			loadGDriveConnect();
			break;
		// Theme Light
		case R.id.themeLight:
			// ColorPref values: 1 light, 2 dark, 3 sepia.
			prefs.edit().putInt("ColorPref", 1).commit();
			changeBG(DEFAULT_LIGHT_THEME);
			// Posting defers the reopen until this selection has finished and the menu has closed,
			// so the theme submenu stays on screen.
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
			// The logged value is the state before the toggle: 0 when currently landscape, 1 when
			// portrait.
			trackEvent("Menu", "Option", "Set Orientation", isLandscape ? 0L
					: 1L);
			setOrientation(!isLandscape ? true : false);
			break;
		// Option Hide Controls
		case R.id.optionHideControls:
			menuHandler.post(new keepPopUp(R.id.menuDisplayOptions));
			// Android does not toggle checkable menu items by itself, so the check state is
			// flipped here and then applied.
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
			// ACTION_SENDTO with a mailto URI limits the chooser to email apps.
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

	private void setORPPosDialog() {
		// Dialog explaining how to adjust the ORP position
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled, so the adjustment begins only through OK.
		alert.setTitle("Adjust ORP Position")
				.setMessage(
						"Drag the red seekbar to adjust position.\nClick anywhere to confirm.\nPress the back button to cancel.")
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Every control and text view stops taking clicks so that only the ORP
						// seek bar reacts while the position is adjusted.
						View[] allView = { tVPara, tVPage, playButton,
								nextButton, ffButton, backButton, rewButton,
								progressBar, seekBar, WPM,
								(TextView) findViewById(R.id.textView1), tVTime };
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
						// isEmpty is cleared before updateText() is called.
						isEmpty = false;
						updateText();
					}
				});
		AlertDialog dialog = alert.create();
		showDialog(dialog);
	}

	private void openLibrary() {
		Intent intent = new Intent(this, Library.class);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Respond to Dropbox chooser result
		if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
			DbxChooser.Result result = new DbxChooser.Result(data);

			String path = result.getLink().getPath();
			loadFileFromPath(path);
		}

		// Respond to Google Drive chooser or connect result
		if (requestCode == 333 && resultCode == Activity.RESULT_OK) {
			// Coming from Connect
			loadGDriveConnect();
		}
		if (requestCode == 222 && resultCode == Activity.RESULT_OK) {
			// Coming from Picker
			loadGDriveConnect();
			// The Drive id is only taken from the picker result, after loadGDriveConnect() has
			// been called.
			mGoogleFileDriveId = (DriveId) data
					.getParcelableExtra("response_drive_id");
		}

		// Respond to Library browser chooser result
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			String path = data.getStringExtra("result");
			loadFileFromPath(path);
		}
	}

	private void setInfoPos() {
		// Flips the info side, stores it and rebuilds the layout in the current orientation.
		infoPosOriginal = !infoPosOriginal;
		prefs.edit().putBoolean("InfoPos", infoPosOriginal).commit();
		setOrientation(isLandscape);
	}

	private void loadFileFromPath(String path) {
		// URLs are checked before any file handling; both the prefix and the extension checks are
		// case-sensitive, so ".TXT" falls through to the Kindle check or to "not supported".
		if (path.startsWith("http://") || path.startsWith("https://"))
			new LoadWebpageTask(true).execute(new String[] { path });
		else {
			File mFile = new File(path);
			// A Dropbox path whose local file is gone reopens the chooser instead of failing.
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

	private void setOrientation(boolean b) {
		// Fresh LayoutParams on every call keep rules from earlier orientations from piling up.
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

		// true means landscape. In landscape para and page sit on opposite sides of the top edge;
		// in portrait they share one side with page below para. infoPosOriginal picks which side.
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

			// The chosen orientation is both requested and stored in "IsLandscape" so it holds
			// across restarts.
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

		screenwidth = getScreenWidth();
	}

	@SuppressLint("NewApi")
	private int getScreenWidth() {
		int screenWidth;
		// The cast applies before the doubling, so a margin of 16.5 px becomes 16 and the padding
		// 32; on a 1080 px display the usable width is 1048.
		int padding = (int) getResources().getDimension(
				R.dimen.activity_horizontal_margin) * 2;
		// Display.getSize() exists from API 13 on; older devices fall back to the deprecated
		// getWidth().
		if (Build.VERSION.SDK_INT >= 13) {
			Point size = new Point();
			this.getWindowManager().getDefaultDisplay().getSize(size);
			screenWidth = size.x - padding;
		} else
			screenWidth = getWindowManager().getDefaultDisplay().getWidth()
					- padding;
		return screenWidth;
	}

	private void resetMarker() {
		// RotateAnimation for markerBelow
		tVMarkerBelow = (TextView) findViewById(R.id.markerbelow);
		// Any running animation is cleared before the rotation is attached again.
		tVMarkerBelow.clearAnimation();
		RotateAnimation rotate = (RotateAnimation) AnimationUtils
				.loadAnimation(MainActivity.this, R.anim.rotate);
		tVMarkerBelow.setAnimation(rotate);
		// A height of 0 means the right-right chunk has not been laid out yet, so a fixed 10 px
		// bottom padding is used; otherwise a tenth of its height, e.g. 48 px gives 4 px.
		if (tVRR.getHeight() == 0)
			tVMarkerBelow.setPadding(0, 0, 0, 10);
		else
			tVMarkerBelow.setPadding(0, 0, 0, tVRR.getHeight() / 10);
	}

	@SuppressLint("NewApi")
	private void pasteText() {
		// Paste data from the clipboard
		CharSequence tempCS = "";
		// Before API 11 only the older text clipboard is available.
		if (Build.VERSION.SDK_INT < 11) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null) {
				tempCS = clipboard.getText();
			}
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// Only the first item of the primary clip is read, and each step is checked because
			// any of them may be null or empty.
			if (clipboard != null && clipboard.getPrimaryClip() != null
					&& clipboard.getPrimaryClip().getItemCount() > 0
					&& clipboard.getPrimaryClip().getItemAt(0) != null)
				tempCS = clipboard.getPrimaryClip().getItemAt(0).getText();
		}
		// getText() can return null, e.g. for a non-text clip, which shows a different message
		// from an empty paste.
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
				new LoadStringTask(tempString, 4).execute();
		}
	}

}
