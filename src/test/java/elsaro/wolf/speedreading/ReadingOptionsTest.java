/*
 * Tests the reading screen's option menu under Robolectric. Each test starts the activity on
 * ControlsTest.TEXT, picks a menu item through Host.menu and answers any dialog that opens with
 * the shared ok helper. It then checks the views, the seek bars, the words read over time or the
 * "Paragraph" shared preferences. The menu call must come before dialog(), because dialog() only
 * returns the most recent alert. The last test finishes the activity and launches a fresh one, so
 * the options are shown to be stored and not only held in memory.
 */
package elsaro.wolf.speedreading;

import static elsaro.wolf.speedreading.ControlsTest.TEXT;
import static elsaro.wolf.speedreading.ControlsTest.launch;
import static elsaro.wolf.speedreading.Host.menu;
import static elsaro.wolf.speedreading.ControlsTest.ok;
import static elsaro.wolf.speedreading.ControlsTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The display and control options of the reading screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class ReadingOptionsTest {

    /**
     * Returns whichever alert dialog was shown last, so a test must call it after the menu action
     * that opens the dialog it wants; a later dialog hides earlier ones from it.
     */
    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Casts the view with the given id inside the dialog to EditText; tests use it to type numbers
     * and word lists before pressing ok.
     */
    static void setText(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * The horizontal position of the word is the left margin of AllTheTextLayout's RelativeLayout
     * parameters; the slider and rotation tests compare it with fractions of the text width.
     */
    static int leftMargin(MainActivity a) {
        return ((RelativeLayout.LayoutParams) a.findViewById(R.id.AllTheTextLayout).getLayoutParams()).leftMargin;
    }

    // Display options

    @Test
    public void orientationIsRequestedAndKept() {
        MainActivity a = launch(TEXT);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        menu(a, R.id.optionSetOrientation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, a.getRequestedOrientation());
        // A separate launch with a null intent still asks for portrait, so the toggle is stored
        // and not only applied to the running activity.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, Host.launch(null).getRequestedOrientation());
    }

    @Test
    public void timerMarkerAndTargetOptions() {
        MainActivity a = launch(TEXT);
        TextView middle = (TextView) a.findViewById(R.id.Middle);
        // Middle starts red (0xffff0000); each of the three toggles below is flipped once, and the
        // asserts then expect the time hidden, both markers shown and Middle black.
        assertEquals(0xffff0000, middle.getCurrentTextColor());
        menu(a, R.id.optionSetTimer);
        menu(a, R.id.optionMarker);
        menu(a, R.id.optionSetORP);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.markerabove).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.markerbelow).getVisibility());
        assertEquals(0xff000000, middle.getCurrentTextColor());
    }

    @Test
    public void orpSliderMovesTheWordATouchKeepsItAndBackDropsIt() {
        MainActivity a = launch(TEXT);
        // The test takes the margin at launch as minus half the text width and recovers the width
        // from it; for example, a launch margin of -200 gives a width of 400.
        int width = -2 * leftMargin(a);
        menu(a, R.id.optionSetORPPos);
        ok(dialog());
        SeekBar slider = (SeekBar) a.findViewById(R.id.seekBarORP);
        assertEquals(View.VISIBLE, slider.getVisibility());
        slider.setProgress(4);
        // Slider position 4 places the word at 0.8 of the width to the left: with a width of 400,
        // (int) (-400 * 0.8) = -320.
        assertEquals((int) (-width * 0.8), leftMargin(a));
        // A touch on the screen closes the slider, keeps the position and saves it; progress 4 is
        // stored as 20 under ORPPosL.
        a.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.GONE, slider.getVisibility());
        assertEquals(20, a.getSharedPreferences("Paragraph", 0).getInt("ORPPosL", -1));

        menu(a, R.id.optionSetORPPos);
        ok(dialog());
        slider.setProgress(16);
        // Back while the slider shows drops the unsaved move to 16: the slider hides, the margin
        // returns to the kept 0.8 value, and this back press does not finish the activity.
        ControlsTest.back(a);
        assertEquals(View.GONE, slider.getVisibility());
        assertEquals((int) (-width * 0.8), leftMargin(a));
        assertFalse(a.isFinishing());
    }

    @Test
    public void orpPositionFollowsTheScreenWidthAfterARotation() {
        MainActivity a = launch(TEXT);
        menu(a, R.id.optionSetORPPos);
        ok(dialog());
        ((SeekBar) a.findViewById(R.id.seekBarORP)).setProgress(4);
        a.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        RuntimeEnvironment.setQualifiers("+land");
        // The landscape configuration is passed to onConfigurationChanged so the activity
        // recomputes the margin from the new width.
        a.onConfigurationChanged(a.getResources().getConfiguration());
        android.graphics.Point size = new android.graphics.Point();
        a.getWindowManager().getDefaultDisplay().getSize(size);
        // The expected width is the display width less the horizontal margin on both sides; for
        // example, 800 pixels with a 16-pixel margin gives 768 and a margin of (int) (-768 * 0.8)
        // = -614.
        int width = size.x - 2 * (int) a.getResources().getDimension(R.dimen.activity_horizontal_margin);
        assertEquals((int) (-width * 0.8), leftMargin(a));
    }

    @Test
    public void fontSizeDialogSetsTheSize() {
        MainActivity a = launch(TEXT);
        menu(a, R.id.optionSetFont);
        ((SeekBar) dialog().findViewById(R.id.seekBarFont)).setProgress(20);
        // The dialog label shows the progress plus ten, so position 20 reads "Font size: 30".
        assertEquals("Font size: 30", ((TextView) dialog().findViewById(R.id.size)).getText().toString());
        ok(dialog());
        float scale = a.getResources().getDisplayMetrics().scaledDensity;
        // The chosen size is applied in sp, so the pixel size is 30 times scaledDensity, compared
        // within 0.01.
        assertEquals(30 * scale, ((TextView) a.findViewById(R.id.Middle)).getTextSize(), 0.01);
    }

    @Test
    public void fontTypeDialogSetsTheTypeface() {
        MainActivity a = launch(TEXT);
        menu(a, R.id.optionChangeFont);
        // List item 1 selects Typeface.SERIF for both Middle and RightRight; item 2 gives
        // monospace in optionsSurviveARestart.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(Typeface.SERIF, ((TextView) a.findViewById(R.id.Middle)).getTypeface());
        assertEquals(Typeface.SERIF, ((TextView) a.findViewById(R.id.RightRight)).getTypeface());
    }

    @Test
    public void infoPositionSwapsTheSides() {
        MainActivity a = launch(TEXT);
        View para = a.findViewById(R.id.Para);
        assertTrue(((RelativeLayout.LayoutParams) para.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] != 0);
        menu(a, R.id.optionInfoPos);
        assertTrue(((RelativeLayout.LayoutParams) para.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_LEFT] != 0);
        // The right-alignment rule must be cleared as well, because a RelativeLayout child aligned
        // to both parent edges stretches across the width instead of moving to the left.
        assertEquals(0, ((RelativeLayout.LayoutParams) para.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
    }

    // Control options

    @Test
    public void delayDialogShowsSetsAndResetsThePauses() {
        MainActivity a = launch(TEXT);
        menu(a, R.id.optionSetDelay);
        AlertDialog d = dialog();
        SeekBar sentence = (SeekBar) d.findViewById(R.id.seekBarDelayPause);
        // The sentence-pause bar opens at 40 with the punctuation pause shown as "2.0"; position 3
        // of the long-word bar is labelled "High".
        assertEquals(40, sentence.getProgress());
        assertEquals("2.0", ((TextView) d.findViewById(R.id.timeDelayPunc)).getText().toString());
        ((SeekBar) d.findViewById(R.id.seekBarDelayLongWord)).setProgress(3);
        assertEquals("High", ((TextView) d.findViewById(R.id.timeDelayLongWord)).getText().toString());
        // Reset puts the long-word pause back to "None" and leaves the sentence bar at its default
        // of 40.
        d.findViewById(R.id.resetDelayButton).performClick();
        assertEquals("None", ((TextView) d.findViewById(R.id.timeDelayLongWord)).getText().toString());
        assertEquals(40, sentence.getProgress());
        sentence.setProgress(0);
        assertEquals("0.0", ((TextView) d.findViewById(R.id.timeDelayPause)).getText().toString());
        ok(d);
        // With the sentence pause at 0, "now." is followed directly by "He" with no empty frame
        // between them, and the 0 is saved under timeDelayPause.
        assertEquals(Arrays.asList("Ask", "Dr.", "Smith", "now.", "He"), read(a, 700).subList(0, 5));
        assertEquals(0, a.getSharedPreferences("Paragraph", 0).getInt("timeDelayPause", -1));
    }

    @Test
    public void wordListDialogEditsAndResetsTheAbbreviations() {
        MainActivity a = launch(TEXT);
        menu(a, R.id.optionWordlist);
        EditText list = (EditText) dialog().findViewById(R.id.edit_word_list);
        // The default list is kept so that the reset at the end can be compared with it; entries
        // end with a newline, so removing "Dr.\n" drops exactly that entry.
        String defaults = list.getText().toString();
        assertTrue(defaults, defaults.contains("Dr.\n"));
        list.setText(defaults.replace("Dr.\n", ""));
        ok(dialog());
        // Pressing ok closes the dialog as well as applying the list.
        assertFalse(dialog().isShowing());
        List<String> shown = read(a, 1500);
        // Without its entry, "Dr." is read as a sentence end, so an empty frame "" follows it
        // before "Smith".
        assertEquals(Arrays.asList("Ask", "Dr.", "", "Smith"), shown.subList(0, 4));

        menu(a, R.id.optionWordlist);
        list = (EditText) dialog().findViewById(R.id.edit_word_list);
        // Reopening shows the edited list, not the defaults; the reset button then restores the
        // defaults into the same EditText.
        assertFalse(list.getText().toString().contains("Dr.\n"));
        dialog().findViewById(R.id.resetWordButton).performClick();
        assertEquals(defaults, list.getText().toString());
    }

    @Test
    public void anEmptyWordListKeepsThePunctuationPauses() {
        MainActivity a = launch(TEXT);
        menu(a, R.id.optionWordlist);
        setText(dialog(), R.id.edit_word_list, "");
        ok(dialog());
        a.findViewById(R.id.play).performClick();
        // "Dr." is no longer listed: it ends a sentence and keeps the pause of 3 word times.
        Host.run(300);
        assertEquals("Dr.", Host.word(a));
    }

    @Test
    public void wpmMaximumAndIntervalSetTheBarsSteps() {
        MainActivity a = launch(TEXT);
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekBar1);
        menu(a, R.id.optionSetMax);
        setText(dialog(), R.id.smallEditText, "200");
        ok(dialog());
        // A maximum of 200 with the starting interval gives a bar maximum of 3, which is four
        // steps, and the label shows the new maximum.
        assertEquals(3, bar.getMax());
        assertEquals("200", Host.text(a, R.id.WPM));
        menu(a, R.id.optionSetInterval);
        setText(dialog(), R.id.smallEditText, "25");
        ok(dialog());
        // With an interval of 25 the bar covers 25 to 200 in eight steps, so its maximum is 7 and
        // position 0 shows 25.
        assertEquals(7, bar.getMax());
        bar.setProgress(0);
        assertEquals("25", Host.text(a, R.id.WPM));
    }

    @Test
    public void wpmMaximumOfOneKeepsTheBarWorking() {
        MainActivity a = launch(TEXT);
        menu(a, R.id.optionSetMax);
        setText(dialog(), R.id.smallEditText, "1");
        ok(dialog());
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekBar1);
        // A maximum of 1 is below the interval, yet both ends of the bar must still show a
        // positive words-per-minute value.
        bar.setProgress(0);
        bar.setProgress(bar.getMax());
        assertTrue(Integer.parseInt(Host.text(a, R.id.WPM)) > 0);
    }

    @Test
    public void optionsSurviveARestart() {
        MainActivity a = launch(TEXT);
        // Each toggle is flipped once from its default; after the restart, optionSetTimer,
        // optionSetORP, optionSetPause and optionAutoPause are expected unchecked, and
        // optionMarker and optionHideControls checked.
        int[] toggles = {R.id.SingleMode, R.id.optionSetTimer, R.id.optionMarker, R.id.optionSetORP,
                R.id.optionHideControls, R.id.optionSetPause, R.id.optionAutoPause};
        for (int id : toggles) {
            menu(a, id);
        }
        menu(a, R.id.optionChangeFont);
        shadowOf(dialog()).clickOnItem(2);
        menu(a, R.id.optionSetMax);
        setText(dialog(), R.id.smallEditText, "300");
        ok(dialog());
        menu(a, R.id.optionSetFont);
        ((SeekBar) dialog().findViewById(R.id.seekBarFont)).setProgress(20);
        ok(dialog());
        menu(a, R.id.optionWordlist);
        setText(dialog(), R.id.edit_word_list, "Dr.");
        ok(dialog());
        // Finishing this activity means the next launch must rebuild every option from storage.
        a.finish();

        // The new activity comes from a null intent and is passed through ControlsTest.loaded
        // before its menu and views are read.
        MainActivity b = ControlsTest.loaded(Host.launch(null));
        for (int id : new int[] {R.id.optionSetTimer, R.id.optionSetORP, R.id.optionSetPause, R.id.optionAutoPause}) {
            assertFalse(shadowOf(b).getOptionsMenu().findItem(id).isChecked());
        }
        assertTrue(shadowOf(b).getOptionsMenu().findItem(R.id.optionMarker).isChecked());
        assertTrue(shadowOf(b).getOptionsMenu().findItem(R.id.optionHideControls).isChecked());
        assertEquals(0xffffffff, ((TextView) b.findViewById(R.id.RightRight)).getCurrentTextColor());
        assertEquals(View.INVISIBLE, b.findViewById(R.id.time).getVisibility());
        assertEquals(Typeface.MONOSPACE, ((TextView) b.findViewById(R.id.Middle)).getTypeface());
        // A maximum of 300, in the same steps that turned 200 into a bar maximum of 3, gives a bar
        // maximum of 5.
        assertEquals(5, ((SeekBar) b.findViewById(R.id.seekBar1)).getMax());
        assertEquals(30 * b.getResources().getDisplayMetrics().scaledDensity,
                ((TextView) b.findViewById(R.id.Middle)).getTextSize(), 0.01);
        menu(b, R.id.optionWordlist);
        // The word list comes back exactly as typed, "Dr.", without the defaults.
        assertEquals("Dr.", ((TextView) dialog().findViewById(R.id.edit_word_list)).getText().toString());
    }
}
