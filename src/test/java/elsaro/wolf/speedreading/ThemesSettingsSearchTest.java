/*
 * Checks the appearance and navigation features of MainActivity: the themes and custom colours,
 * named saved settings, reset, the search dialog, the paragraph and chapter jump dialogs, the
 * first-start update log, help, about and the feedback intents. The helpers read state straight
 * off the activity: checked menu items, the latest AlertDialog, the background and text colours,
 * and the text layout's left margin. Several tests launch a second activity partway through, to
 * prove that a change was stored and not just applied. Most input comes through read, a plain-text
 * share.
 */
package elsaro.wolf.speedreading;

import static elsaro.wolf.speedreading.Host.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Themes, colours, saved settings, search, the jump dialogs, help and the feedback entries. */
@RunWith(RobolectricTestRunner.class)
public class ThemesSettingsSearchTest {

    /**
     * "<<Page n>>" lines start the three chapters, and the five other lines are paragraphs 1 to 5:
     * two in chapter 1, two in chapter 2, one in chapter 3. "cat" occurs in paragraphs 1, 3 and 5,
     * which gives three search hits.
     */
    private static final String BOOK = "<<Page 1>>\nThe first cat sat here.\nA dog ran by.\n<<Page 2>>\n"
            + "No cat was seen.\nThe end came soon.\n<<Page 3>>\nLast page cat words.";

    private static MainActivity read(String text) {
        return Host.launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
    }

    private static boolean checked(MainActivity activity, int id) {
        // Reads the checked state from the options menu Robolectric keeps for the activity.
        return shadowOf(activity).getOptionsMenu().findItem(id).isChecked();
    }

    private static AlertDialog dialog() {
        // This is the dialog created last, whether or not it is still showing, so callers must ask
        // for it right after the action that opens it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int which) {
        // Runs the app 100 ms so the button's handler finishes before the test reads anything.
        dialog.getButton(which).performClick();
        Host.run(100);
    }

    private static int background(MainActivity activity) {
        // The cast expects the themes to set a plain colour on the main layout.
        return ((ColorDrawable) activity.findViewById(R.id.mainLayout).getBackground()).getColor();
    }

    private static int color(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    private static int margin(MainActivity activity) {
        // The text layout's left margin moves with the ORP position; the reset test compares it
        // before and after.
        return ((RelativeLayout.LayoutParams) activity.findViewById(R.id.AllTheTextLayout).getLayoutParams()).leftMargin;
    }

    @Test
    public void themesRecolourTheScreenAndSurviveARestart() {
        MainActivity activity = read("Some words to read.");
        menu(activity, R.id.themeDark);
        // Colours are ARGB. Dark gives a black background with white words; sepia, light and sepia
        // again follow, so sepia is the theme stored last.
        assertEquals(0xff000000, background(activity));
        assertEquals(0xffffffff, color(activity, R.id.Left));
        menu(activity, R.id.themeSepia);
        assertEquals(0xfff5deb3, background(activity));
        assertEquals(0xff704214, color(activity, R.id.Left));
        menu(activity, R.id.themeLight);
        assertEquals(0xffffffff, background(activity));
        menu(activity, R.id.themeSepia);

        MainActivity again = Host.launch(null);
        // The new activity must come up in sepia and tick its menu item.
        assertEquals(0xfff5deb3, background(again));
        assertTrue(checked(again, R.id.themeSepia));
    }

    @Test
    public void customColoursArePreviewedAppliedAndKept() {
        MainActivity activity = read("Some words to read.");
        menu(activity, R.id.themeCustomize);
        AlertDialog dialog = dialog();
        View view = shadowOf(dialog).getView();
        View bg = view.findViewById(R.id.TabBG);
        ((SeekBar) bg.findViewById(R.id.seekBarR)).setProgress(0x11);
        ((SeekBar) bg.findViewById(R.id.seekBarG)).setProgress(0x22);
        ((SeekBar) bg.findViewById(R.id.seekBarB)).setProgress(0x33);
        ((SeekBar) view.findViewById(R.id.TabTarget).findViewById(R.id.seekBarG)).setProgress(0xff);
        // 0x11 on the red bar shows as its decimal value, 17.
        assertEquals("17", ((TextView) bg.findViewById(R.id.Red)).getText().toString());
        // The dialog's preview takes the new background, 0xff112233, while the activity stays
        // white until OK.
        assertEquals(0xff112233, ((ColorDrawable) view.findViewById(R.id.AllTheTextLayout).getBackground()).getColor());
        assertEquals(0xffffffff, background(activity));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0xff112233, background(activity));
        // Only green was moved on the target tab, so red ff and blue 00 came from that tab's
        // starting values.
        assertEquals(0xffffff00, color(activity, R.id.Middle));

        MainActivity again = Host.launch(null);
        assertEquals(0xff112233, background(again));
        assertTrue(checked(again, R.id.themeCustomize));
    }

    @Test
    public void aSavedSettingLoadsBackAndCanBeDeleted() {
        MainActivity activity = read("Some words to read.");
        menu(activity, R.id.optionSetTimer);
        // Timer and info position are toggled away from their defaults before saving, so loading
        // later has something to undo.
        menu(activity, R.id.optionInfoPos);
        menu(activity, R.id.optionSaveSetting);
        AlertDialog save = dialog();
        ((EditText) shadowOf(save).getView()).setText("Day/Night");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A name containing "/" is refused and the dialog stays open for another try.
        assertTrue(save.isShowing());
        ((EditText) shadowOf(save).getView()).setText("Night");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(save.isShowing());
        menu(activity, R.id.optionSetTimer);
        menu(activity, R.id.optionInfoPos);
        // The timer is toggled back on after saving, so loading "Night" must hide it again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time).getVisibility());

        menu(activity, R.id.optionLoadSetting);
        AlertDialog load = dialog();
        assertEquals("Night", load.getListView().getAdapter().getItem(0));
        shadowOf(load).clickOnItem(0);
        Host.run(300);
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.time).getVisibility());
        assertFalse(checked(activity, R.id.optionSetTimer));
        int[] rules = ((RelativeLayout.LayoutParams) activity.findViewById(R.id.Para).getLayoutParams()).getRules();
        // The toggled info position puts the paragraph label against the parent's left edge.
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_LEFT]);

        menu(activity, R.id.optionLoadSetting);
        ListView list = dialog().getListView();
        // Builds the first row straight from the adapter; its icon deletes the saved setting.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.filelistIcon).performClick();
        assertEquals(View.GONE, row.getVisibility());
        File prefs = new File(activity.getApplicationInfo().dataDir, "shared_prefs");
        // A saved setting lives in its own shared preferences file named after it, and deleting
        // the entry removes that file.
        assertFalse(new File(prefs, "elsaro.wolf.preference.Night.xml").exists());
    }

    @Test
    public void resetRestoresTheDefaultsAcrossARestart() {
        MainActivity activity = read("Some words to read.");
        // The margin is taken before any change, as the default that reset must bring back.
        int start = margin(activity);
        menu(activity, R.id.themeDark);
        menu(activity, R.id.optionSetTimer);
        menu(activity, R.id.SingleMode);
        menu(activity, R.id.optionSetORPPos);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        ((SeekBar) activity.findViewById(R.id.seekBarORP)).setProgress(4);
        menu(activity, R.id.optionReset);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0xffffffff, background(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time).getVisibility());
        // The default colour of the word two left of the middle is 0xffe3e3e3.
        assertEquals(0xffe3e3e3, color(activity, R.id.LeftLeft));
        assertEquals(start, margin(activity));

        // The reset must also be stored, not only shown.
        MainActivity again = Host.launch(null);
        assertEquals(0xffffffff, background(again));
        assertEquals(0xffe3e3e3, color(again, R.id.LeftLeft));
        assertEquals(start, margin(again));
    }

    @Test
    public void searchStepsThroughTheHitsAndJumps() {
        MainActivity activity = read(BOOK);
        SearchView search = (SearchView) MenuItemCompat.getActionView(
                shadowOf(activity).getOptionsMenu().findItem(R.id.search));
        // Passing true submits the query. "CAT" finding "cat" shows that search ignores case.
        search.setQuery("CAT", true);
        AlertDialog dialog = dialog();
        TextView label = (TextView) dialog.findViewById(R.id.paraLabel);
        // The hits are in paragraphs 1, 3 and 5 of BOOK, so there are three results, starting at
        // paragraph 1.
        assertEquals("Result 1 of 3\nParagraph 1 of 5", label.getText().toString());
        dialog.findViewById(R.id.dialogNext).performClick();
        dialog.findViewById(R.id.dialogNext).performClick();
        // At result 3 of 3, next is disabled.
        assertFalse(dialog.findViewById(R.id.dialogNext).isEnabled());
        dialog.findViewById(R.id.dialogPrev).performClick();
        assertEquals("Result 2 of 3\nParagraph 3 of 5", label.getText().toString());
        assertEquals("No cat was seen.", ((TextView) dialog.findViewById(R.id.searchPreview)).getText().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Host.run(400);
        // The jump goes to paragraph 3, which lies in chapter 2 and starts with "No".
        assertEquals("Paragraph 3 of 5", Host.text(activity, R.id.Para));
        assertEquals("Chapter 2 of 3", Host.text(activity, R.id.Page));
        assertEquals("No", Host.word(activity));

        search.setQuery("zebra", true);
        // A query with no hits brings up a message dialog instead of the result dialog.
        assertEquals("\"zebra\" cannot be found in the text.", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void jumpToAParagraphAndToAChapter() {
        MainActivity activity = read(BOOK);
        // Tapping the paragraph label opens the jump dialog.
        activity.findViewById(R.id.Para).performClick();
        AlertDialog dialog = dialog();
        assertEquals("Jump to paragraph...", shadowOf(dialog).getTitle().toString());
        EditText number = (EditText) dialog.findViewById(R.id.setParaText);
        number.setText("4");
        // DONE on the keyboard updates the preview without closing the dialog; paragraph 4 is "The
        // end came soon."
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TextView preview = (TextView) dialog.findViewById(R.id.textmsg);
        assertEquals("The end came soon.", preview.getText().toString());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        preview.performLongClick();
        // A long press on a paragraph preview copies its text to the clipboard.
        assertEquals("The end came soon.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Host.run(400);
        assertEquals("Paragraph 4 of 5", Host.text(activity, R.id.Para));
        assertEquals("The", Host.word(activity));

        // The clip is cleared so that the null checked below shows that nothing was copied.
        clipboard.clearPrimaryClip();
        activity.findViewById(R.id.Page).performClick();
        dialog = dialog();
        assertEquals("Jump to chapter...", shadowOf(dialog).getTitle().toString());
        ((SeekBar) dialog.findViewById(R.id.searchParaSeekBar)).setProgress(2);
        preview = (TextView) dialog.findViewById(R.id.textmsg);
        assertEquals("Last page cat words.\n\n...", preview.getText().toString());
        // A chapter preview is no paragraph: a long press copies nothing.
        preview.performLongClick();
        assertNull(clipboard.getPrimaryClip());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Host.run(400);
        assertEquals("Chapter 3 of 3", Host.text(activity, R.id.Page));
        // Chapter 3 starts at paragraph 5, the last one.
        assertEquals("Paragraph 5 of 5", Host.text(activity, R.id.Para));
    }

    @Test
    public void theUpdateLogShowsOnTheFirstStartOnlyAndHelpAndAboutOpen() {
        MainActivity activity = Host.launch(null);
        // On the first launch the update log is the dialog shown.
        assertEquals("Update Log v3.5", shadowOf(dialog()).getTitle().toString());
        assertTrue(dialog().isShowing());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        menu(activity, R.id.menuHelp);
        assertEquals("Help", shadowOf(dialog()).getTitle().toString());
        assertTrue(dialog().isShowing());
        menu(activity, R.id.fbAbout);
        assertEquals("About Elsaro Speed Reading v3.5", shadowOf(dialog()).getTitle().toString());
        assertTrue(dialog().isShowing());
        activity.finish();
        Host.run(100);

        // Clearing Robolectric's latest dialog makes the null below mean that the second launch
        // opened no dialog at all.
        ShadowAlertDialog.reset();
        Host.launch(null);
        assertNull(dialog());
    }

    @Test
    public void rateFeedbackAndTellAFriendStartTheirIntents() {
        MainActivity activity = Host.launch(null);
        menu(activity, R.id.fbRate);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rate opens the app's store page through a market: URI.
        assertEquals("market://details?id=elsaro.wolf.speedreading", rate.getDataString());

        menu(activity, R.id.fbSend);
        // Feedback starts a chooser; the mail intent is the one it carries in EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        menu(activity, R.id.fbTell);
        Intent tell = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, tell.getAction());
        // Tell a friend shares text that ends with the app's store id.
        assertTrue(tell.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=elsaro.wolf.speedreading"));
    }
}
