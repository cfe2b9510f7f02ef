/*
 * Restores every reading option to its default when its dialog button is clicked: toggles and menu
 * checkmarks, orientation, text size, speed range, font and theme, reading mode, pause delays,
 * chunking and the focus-point positions. Most groups assign MainActivity fields first and then
 * call the matching apply method, so each apply sees the finished values. Preferences are
 * committed synchronously, and the view is refreshed, laid out and redrawn last.
 */
package elsaro.wolf.speedreading;

import android.content.DialogInterface;
import android.graphics.Typeface;

final class ResetDefaultOptionsClickListener implements DialogInterface.OnClickListener{
	final MainActivity activity;
	ResetDefaultOptionsClickListener(final MainActivity activity){
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which){
		// Each setter is paired with its menu item, so the checkmarks match the restored state.
		activity.setTimerEnabled(true);
		activity.optionsMenu.findItem(R.id.optionSetTimer).setChecked(true);
		activity.setTimerView(true);
		activity.optionsMenu.findItem(R.id.optionSetPause).setChecked(true);
		activity.setOrpEnabled(true);
		activity.optionsMenu.findItem(R.id.optionSetORP).setChecked(true);
		activity.setAutoPause(true);
		activity.optionsMenu.findItem(R.id.optionAutoPause).setChecked(true);
		activity.setOverlayShowing(false);
		activity.optionsMenu.findItem(R.id.optionHideControls).setChecked(false);
		activity.setMarkerEnabled(false);
		activity.optionsMenu.findItem(R.id.optionMarker).setChecked(false);
		// The orientation lock is shown checked and the orientation submenu made visible, then
		// customOrientation is cleared before applyOrientation so the non-custom setting is
		// applied.
		activity.optionsMenu.findItem(R.id.optionLockOrientation).setChecked(true);
		activity.optionsMenu.findItem(R.id.optionSetOrientation).setVisible(true);
		activity.customOrientation = false;
		activity.applyOrientation();
		activity.textSize = 50;
		activity.applyTextSize();
		// The maximum and step must be set before applySpeedRange. The bar progress of 9 is set
		// after it, so the progress is read against the restored range.
		activity.maxSpeed = 1000;
		activity.speedStep = 50;
		activity.applySpeedRange();
		activity.speedBar.setProgress(9);
		// The font reset is only recorded here; the typeface on wordView is reset at the end.
		activity.customFont = false;
		// Each preference is committed on its own before the theme is applied.
		activity.preferences.edit().putInt("FontType", 0).commit();
		activity.preferences.edit().putInt("ColorPref", 1).commit();
		activity.applyTheme(MainActivity.lightTheme);
		activity.optionsMenu.findItem(R.id.themeLight).setChecked(true);
		activity.optionsMenu.findItem(R.id.SingleMode).setChecked(true);
		activity.setMultiMode(false);
		activity.useNormalSpacing = true;
		activity.normalSpacing(true);
		// The delay fields are static, so this reset reaches every MainActivity instance.
		MainActivity.paragraphDelay = 40;
		MainActivity.sentenceDelay = 30;
		MainActivity.clauseDelay = 30;
		MainActivity.commaDelay = 20;
		MainActivity.dashDelay = 20;
		MainActivity.longWordDelay = 20;
		MainActivity.numberDelay = 0;
		MainActivity.wordDelay = 10;
		// pauseDelay is an instance field, unlike the static delays above, so it is reset on this
		// activity only.
		activity.pauseDelay = 30;
		activity.orpAdjusted = false;
		activity.autoPaused = false;
		activity.chunkSize = 1;
		activity.chunkExtra = 0;
		activity.chunkLength = 20;
		activity.chunkMode = true;
		activity.chunkOption = false;
		// The apply calls come only after every delay, word and chunk field above is assigned.
		activity.applyDelays();
		activity.applyWordSettings();
		activity.applyChunkSettings();
		// All four positions are set to 50 before setOrpPosition runs and before they are written
		// to preferences.
		activity.orpPosLandscape = 50;
		activity.orpPosPortrait = 50;
		activity.vPosLandscape = 50;
		activity.vPosPortrait = 50;
		// Receives {-1} rather than the x, y pair that the scrubber passes.
		activity.setOrpPosition(new int[]{-1});
		// Landscape and portrait positions are stored under separate keys, the same pairs
		// ScrubberTouchListener reads per orientation.
		activity.preferences.edit()
		.putInt("ORPPosL", activity.orpPosLandscape)
		.putInt("VPosL", activity.vPosLandscape)
		.commit();
		activity.preferences.edit()
		.putInt("ORPPosP", activity.orpPosPortrait)
		.putInt("VPosP", activity.vPosPortrait)
		.commit();
		// Refresh, layout and redraw run last, in the same order as SettingsSaveClickListener.
		activity.wordView.setTypeface(null, Typeface.NORMAL);
		activity.refreshText();
		activity.refreshLayout();
		activity.redraw(0);
	}
}
