/*
 * Robolectric tests of BookMode, the page-by-page paragraph screen. Each test first loads a text
 * into MainActivity from a temporary file, so the text is saved. It then starts BookMode with an
 * intent giving the title, start page, night mode, font type and text color, and runs pending work
 * for 100 ms. Helpers read the paragraph list, the page label and the latest menu dialog. The
 * tests drive the arrows, typed page numbers, the seek bar, pinch zoom, the font-size dialog, the
 * contents dialog and help, and check what BookMode shows or returns.
 */
package elsaro.wolf.speedreading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** BookMode over a three-page text that MainActivity loaded from a file and saved. */
@RunWith(RobolectricTestRunner.class)
public class BookModeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Three pages of 2, 3 and 1 paragraphs. Counting paragraphs from 0 over the whole text, page 2
     * holds indexes 2 to 4, which later tests expect back.
     */
    private BookMode open(int page, boolean night) throws Exception {
        return open("<<Page 1>>\nOne a.\nOne b.\n<<Page 2>>\nTwo a.\nTwo b.\nTwo c.\n"
                + "<<Page 3>>\nThree a.\n", page, night);
    }

    private BookMode open(String text, int page, boolean night) throws Exception {
        File file = folder.newFile("book.txt");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // The book text reaches BookMode only through MainActivity, which loads and saves it here;
        // the BookMode intent carries no text.
        Host.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookMode.class)
                .putExtra("title", "Book").putExtra("page", page).putExtra("para", 0)
                .putExtra("nightmode", night).putExtra("FontType", 4)
                .putExtra("mainTextColor", 0xff0000ff);
        BookMode mode = Robolectric.buildActivity(BookMode.class, intent).setup().get();
        Host.run(100);
        return mode;
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.paragraphList);
    }

    private static List<String> shown(Activity activity) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list(activity).getCount(); i++) {
            rows.add(list(activity).getItemAtPosition(i).toString().trim());
        }
        return rows;
    }

    private static TextView row(Activity activity) {
        // Builds a fresh view for the first row, so its color, size and typeface show how the
        // adapter styles paragraphs.
        return (TextView) list(activity).getAdapter().getView(0, null, list(activity));
    }

    private static String page(Activity activity) {
        // Joins the page field and the "of" label, giving strings such as "2 of 3".
        return Host.text(activity, R.id.setParaText) + Host.text(activity, R.id.ofPara);
    }

    private static AlertDialog menu(Activity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        Host.run(100);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void showsTheSavedTextsPageInTheGivenStyle() throws Exception {
        BookMode mode = open(1, false);
        assertEquals("Book", mode.getTitle().toString());
        assertEquals(Arrays.asList("Two a.", "Two b.", "Two c."), shown(mode));
        // The page extra of 1 is zero-based, so the second page is shown.
        assertEquals("2 of 3", page(mode));
        assertEquals(0xff0000ff, row(mode).getCurrentTextColor());
        // 20 is the starting size when nothing has been stored yet, and FontType 4 gives a
        // typeface other than the default.
        assertEquals(20f, row(mode).getTextSize(), 0.01f);
        assertNotEquals(Typeface.DEFAULT, row(mode).getTypeface());
    }

    @Test
    public void paragraphsBeforeTheFirstPageMarkerAreTheFirstPage() throws Exception {
        BookMode mode = open("Foreword.\n<<Page 1>>\nOne a.\n", 0, false);
        // A paragraph before the first marker forms a page of its own, so one marker yields two
        // pages.
        assertEquals(Arrays.asList("Foreword."), shown(mode));
        assertEquals("1 of 2", page(mode));
        assertEquals(2, ((ListView) shadowOf(menu(mode, R.id.content)).getView()).getCount());
    }

    @Test
    public void tappedParagraphGoesBackAsItsIndexInTheText() throws Exception {
        BookMode mode = open(1, false);
        // Position 2 on the second page is "Two c."; it comes back as 4, its index in the whole
        // text, not its row.
        list(mode).performItemClick(null, 2, 2);
        assertEquals(Activity.RESULT_OK, shadowOf(mode).getResultCode());
        assertEquals(4, shadowOf(mode).getResultIntent().getIntExtra("para", -1));
        assertTrue(mode.isFinishing());
    }

    @Test
    public void arrowsTurnThePagesUpToEitherEnd() throws Exception {
        BookMode mode = open(0, true);
        View prev = mode.findViewById(R.id.dialogPrev);
        View next = mode.findViewById(R.id.dialogNext);
        // On the first page Previous is disabled; on the last page Next is disabled, and clicking
        // it changes nothing.
        assertFalse(prev.isEnabled());
        next.performClick();
        assertEquals(Arrays.asList("Two a.", "Two b.", "Two c."), shown(mode));
        next.performClick();
        assertEquals(Arrays.asList("Three a."), shown(mode));
        assertEquals("3 of 3", page(mode));
        assertFalse(next.isEnabled());
        next.performClick();
        assertEquals(Arrays.asList("Three a."), shown(mode));
        prev.performClick();
        assertEquals(Arrays.asList("Two a.", "Two b.", "Two c."), shown(mode));
        assertTrue(prev.isEnabled() && next.isEnabled());
    }

    @Test
    public void typedPageNumberIsShownAndKeptInRange() throws Exception {
        BookMode mode = open(0, false);
        EditText field = (EditText) mode.findViewById(R.id.setParaText);
        field.setText("3");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Arrays.asList("Three a."), shown(mode));
        // Out-of-range numbers are clamped: 0 opens page 1, and 9 opens page 3 of 3.
        field.setText("0");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Arrays.asList("One a.", "One b."), shown(mode));
        assertEquals("1 of 3", page(mode));
        field.setText("9");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Arrays.asList("Three a."), shown(mode));
        assertEquals("3 of 3", page(mode));
    }

    @Test
    public void seekBarPreviewsWhileDraggedAndShowsThePageWhenLetGo() throws Exception {
        BookMode mode = open(0, false);
        SeekBar bar = (SeekBar) mode.findViewById(R.id.searchParaSeekBar);
        // The maximum is the page count minus one, so three pages give 2.
        assertEquals(2, bar.getMax());
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        // While dragging, only "Two a." is listed; the full page appears once tracking stops.
        bar.setProgress(1);
        assertEquals(Arrays.asList("Two a."), shown(mode));
        assertEquals("2 of 3", page(mode));
        listener.onStopTrackingTouch(bar);
        assertEquals(Arrays.asList("Two a.", "Two b.", "Two c."), shown(mode));
    }

    /**
     * Builds a touch event with one pointer per x value, with ids 0, 1 and so on, all at y 10, so
     * a two-finger pinch can be staged.
     */
    private static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 10;
        }
        return MotionEvent.obtain(0, 0, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchAndFontSizeDialogSetTheTextSize() throws Exception {
        BookMode mode = open(0, false);
        list(mode).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50));
        // The second finger goes down as pointer index 1, shifted into the action's pointer-index
        // bits.
        list(mode).dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 50, 150));
        list(mode).dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 150));
        // A move that keeps the 100 px spread leaves the size at 20; widening the spread to 300 px
        // gives 31, which is also saved.
        assertEquals(20f, row(mode).getTextSize(), 0.01f);
        list(mode).dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 350));
        assertEquals(31f, row(mode).getTextSize(), 0.01f);
        assertEquals(31f, mode.getSharedPreferences("Paragraph", 0).getFloat("bookmodeFontsize", 0), 0.01f);

        AlertDialog dialog = menu(mode, R.id.fontsize);
        // The dialog opens showing the current size; then 15 is applied while the first page stays
        // shown.
        assertEquals("31", ((EditText) dialog.findViewById(R.id.smallEditText)).getText().toString());
        ((EditText) dialog.findViewById(R.id.smallEditText)).setText("15");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
        assertEquals(15f, row(mode).getTextSize(), 0.01f);
        assertEquals(Arrays.asList("One a.", "One b."), shown(mode));
    }

    @Test
    public void contentsPicksAPageOrLongPressGoesBackToItsStart() throws Exception {
        BookMode mode = open(0, true);
        AlertDialog dialog = menu(mode, R.id.content);
        ListView pages = (ListView) shadowOf(dialog).getView();
        assertEquals(3, pages.getCount());
        View row = pages.getAdapter().getView(1, null, pages);
        // Each contents row shows the page's first paragraph as its title and the rest of the page
        // below it, joined with trailing spaces.
        assertEquals("Two a.", ((TextView) row.findViewById(R.id.libraryListFilename)).getText().toString());
        assertEquals("Two b. Two c. ", ((TextView) row.findViewById(R.id.libraryListProgress)).getText().toString());
        // Picking page 3 closes the dialog and moves the list, label, seek bar and arrows to the
        // last page together.
        pages.performItemClick(null, 2, 2);
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("Three a."), shown(mode));
        assertEquals("3 of 3", page(mode));
        assertEquals(2, ((SeekBar) mode.findViewById(R.id.searchParaSeekBar)).getProgress());
        assertTrue(mode.findViewById(R.id.dialogPrev).isEnabled());
        assertFalse(mode.findViewById(R.id.dialogNext).isEnabled());

        pages = (ListView) shadowOf(menu(mode, R.id.content)).getView();
        // A long press on page 2 returns 2, the text index of its first paragraph, and finishes
        // the activity.
        pages.getOnItemLongClickListener().onItemLongClick(pages, null, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(mode).getResultCode());
        assertEquals(2, shadowOf(mode).getResultIntent().getIntExtra("para", -1));
        assertTrue(mode.isFinishing());
    }

    @Test
    public void helpShowsTheBookModePage() throws Exception {
        BookMode mode = open(0, false);
        AlertDialog dialog = menu(mode, R.id.help);
        assertEquals(mode.getString(R.string.help), shadowOf(dialog).getTitle().toString());
        WebView page = (WebView) shadowOf(dialog).getView();
        assertEquals("file:///android_asset/bookmode.html", shadowOf(page).getLastLoadedUrl());
        // Opening the asset checks that bookmode.html exists in the package, which the WebView
        // load alone doesn't show.
        mode.getAssets().open("bookmode.html").close();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
        assertFalse(dialog.isShowing());
    }
}
