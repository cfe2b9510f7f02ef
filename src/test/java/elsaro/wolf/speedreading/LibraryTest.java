/*
 * Tests the library screen in two ways: it reads real files through Host so the reader writes its
 * own records, or it writes records straight into LibraryDatabase. It then drives the list, the
 * toolbar menu and the dialogs, and feeds the library's result back to MainActivity. The fields
 * carry state from one helper to the next: read sets reader, openLibrary sets screen and started,
 * and backToReader needs all three, so openLibrary must run before it. place captures the word,
 * paragraph label and page label, so two positions compare as lists.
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
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import elsaro.wolf.speedreading.library.Library;
import elsaro.wolf.speedreading.library.LibraryDatabase;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The library: the places and bookmarks of the texts read, opened from the reader's menu. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Two page markers make the page label end in " 2 of 2" on the second page; Kilo is the first
     * word there, which moveAndPlay requires to be left behind.
     */
    private static final String TALE = "<<Page 1>>\nAlpha bravo charlie delta echo.\nFoxtrot golf hotel india.\n"
            + "<<Page 2>>\nKilo lima mike november oscar papa quebec romeo sierra tango.\nUniform victor whiskey.\n";

    /**
     * The app's files folder: read writes texts here, and the cached copy and the drive folder are
     * looked for under it.
     */
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();
    private ActivityController<MainActivity> reader;
    private ActivityController<Library> screen;
    private ShadowActivity.IntentForResult started;

    @Test
    public void aTextReadIsListedAndPickingItReopensItAtItsPlace() throws Exception {
        MainActivity main = read("tale.txt", TALE);
        String[] place = moveAndPlay(main);
        // Stops the first reader before read builds a second one over memo.
        reader.pause().stop();

        main = read("memo.txt", "Just one short line.");
        Library library = openLibrary(main);
        List<String> rows = rows(library);
        assertEquals(2, rows.size());
        // Rows show the file name without its .txt ending.
        assertTrue(rows.get(0), rows.get(0).startsWith("memo | Progress: "));
        assertTrue(rows.get(1), rows.get(1).startsWith("tale | Progress: "));

        pick(library, 1);
        // The picked row hands back the file's full path as the result extra.
        assertEquals(new File(files, "tale.txt").getPath(), shadowOf(library).getResultIntent().getStringExtra("result"));
        backToReader(main, library);
        // Reopening restores the word, paragraph and page exactly as they were left.
        assertEquals(Arrays.asList(place), Arrays.asList(place(main)));
    }

    @Test
    public void aBookmarkAddedByLongPressIsListedAndReopensItsPlace() throws Exception {
        MainActivity main = read("tale.txt", TALE);
        String[] place = moveAndPlay(main);
        bookmark(main, "Kilo");
        // Rewinding after the bookmark moves the place, so the last assertion proves the bookmark
        // restores it and not merely the current place.
        main.findViewById(R.id.rew).performClick();
        Host.run(300);
        assertNotEquals(Arrays.asList(place), Arrays.asList(place(main)));

        Library library = openLibrary(main);
        List<String> rows = rows(library);
        // One row for the last position, one for the bookmark named Kilo.
        assertEquals(2, rows.size());
        int mark = rows.indexOf("tale | Kilo");
        assertTrue(rows.toString(), mark >= 0);
        pick(library, mark);
        backToReader(main, library);
        assertEquals(Arrays.asList(place), Arrays.asList(place(main)));
    }

    @Test
    @Config(qualifiers = "th-rTH")
    public void aTextReadUnderALocaleWithItsOwnCalendarIsListedAsReadToday() throws Exception {
        ListView list = (ListView) openLibrary(read("tale.txt", TALE)).findViewById(R.id.libraryListView);
        View row = list.getAdapter().getView(0, null, list);
        // The expected text is formatted under the same locale as the row, so the row must show
        // today's date the way that locale's default date format does.
        assertEquals("Last read: " + DateFormat.getDateInstance().format(new Date()),
                ((TextView) row.findViewById(R.id.libraryListDate)).getText().toString());
    }

    @Test
    public void sortsByNameAndByTimeAndKeepsTheOrder() {
        record("Beta", "/books/beta.txt", "2020-01-02-10-00-00", "");
        // Lower-case alpha sorts first in the expected order, so the name sort ignores case; a
        // case-sensitive order would put it after Beta and Gamma.
        record("alpha", "/books/alpha.txt", "2020-01-01-10-00-00", "");
        record("Gamma", "/books/gamma.txt", "2020-01-03-10-00-00", "");
        Library library = library();
        assertEquals(Arrays.asList("alpha", "Beta", "Gamma"), names(library));
        menu(library).performIdentifierAction(R.id.menuLibrarySortTime, 0);
        assertEquals(Arrays.asList("Gamma", "Beta", "alpha"), names(library));
        // A fresh screen still sorts by time, so the chosen order is kept between screens.
        assertEquals(Arrays.asList("Gamma", "Beta", "alpha"), names(library()));
        menu(library).performIdentifierAction(R.id.menuLibrarySortName, 0);
        assertEquals(Arrays.asList("alpha", "Beta", "Gamma"), names(library));
    }

    @Test
    public void filtersLastPositionsAndBookmarksThenGoesBack() {
        // A row without a bookmark shows the progress saved by record, 50.0, as "Progress:
        // 50.00%".
        record("Novel", "/books/novel.txt", "2020-01-01-10-00-00", "");
        record("Novel", "/books/novel.txt", "2020-01-02-10-00-00", "Ending");
        Library library = library();
        // Each filter item toggles one kind of row: the first tap hides last positions, leaving
        // the bookmark, the bookmark item then hides that too, and the third tap brings last
        // positions back.
        menu(library).performIdentifierAction(R.id.menuLastPosition, 0);
        assertEquals(Arrays.asList("Novel | Ending"), rows(library));
        menu(library).performIdentifierAction(R.id.menuMyBookmarks, 0);
        assertEquals(Arrays.asList(), rows(library));
        menu(library).performIdentifierAction(R.id.menuLastPosition, 0);
        assertEquals(Arrays.asList("Novel | Progress: 50.00%"), rows(library));
        ((ViewGroup) library.findViewById(R.id.libraryListView).getParent()).getChildAt(1).performClick();
        // The tap above goes to the view after the list in its parent, and going back finishes the
        // library.
        assertTrue(library.isFinishing());
    }

    @Test
    public void detailsShowThePlaceAndDeleteTheCachedCopy() throws Exception {
        // The name the path maps to, each slash turned into an underscore; creating it makes the
        // details dialog report a cached copy.
        new File(files, "_books_guide.pdf").createNewFile();
        record("Guide", "/books/guide.pdf", "2020-01-01-10-00-00", "");
        option(library(), 0, 0);
        AlertDialog details = dialog();
        // The stored page 3 and paragraph 2 show one higher; 12 and 20 are the totals record
        // saved.
        assertEquals("Page 4 of 12", text(details, R.id.detailChapter));
        assertEquals("Paragraph 3 of 20", text(details, R.id.detailParagraph));
        assertEquals("The third paragraph.", text(details, R.id.detailParagraphText));
        assertEquals("/books/guide.pdf", text(details, R.id.detailFilepath));
        assertTrue(((CheckBox) details.findViewById(R.id.checkBoxCached)).isChecked());
        // The negative button deletes the cached copy from the files folder.
        details.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.run(100);
        assertFalse(new File(files, "_books_guide.pdf").exists());
    }

    @Test
    public void renamesATitleAndABookmarkAlsoAfterTheScreenCameBack() {
        record("Novel", "/books/novel.txt", "2020-01-01-10-00-00", "Ending");
        Library library = library();
        // On a row with a bookmark, entry 1 renames the title and entry 2 renames the bookmark.
        option(library, 0, 1);
        rename("Epic");
        // Cycling the screen through stop and restart checks that the rename dialogs still act on
        // the row after the activity comes back.
        screen.pause().stop().restart().resume();
        option(library, 0, 2);
        rename("Finale");
        assertEquals(Arrays.asList("Epic | Finale"), rows(library));
        // A new screen shows both names, so the renames were stored.
        assertEquals(Arrays.asList("Epic | Finale"), rows(library()));
    }

    @Test
    public void deletesOneRecordThenAll() {
        record("alpha", "/books/alpha.txt", "2020-01-01-10-00-00", "");
        record("Beta", "/books/beta.txt", "2020-01-02-10-00-00", "");
        record("Beta", "/books/beta.txt", "2020-01-03-10-00-00", "Ending");
        Library library = library();
        // Sorted by name, row 0 is alpha, which has no bookmark, so entry 2 deletes it once yes
        // confirms.
        option(library, 0, 2);
        yes();
        assertEquals(Arrays.asList("Beta", "Beta"), names(library));
        menu(library).performIdentifierAction(R.id.menuMyBookmarks, 0);
        // The second tap undoes the first, so the list must show the same two rows as before.
        menu(library).performIdentifierAction(R.id.menuMyBookmarks, 0);
        assertEquals(Arrays.asList("Beta", "Beta"), names(library));
        assertEquals(Arrays.asList("Beta", "Beta"), names(library()));

        // Delete all, once confirmed, empties both this screen and a freshly built one.
        menu(library).performIdentifierAction(R.id.menuLibraryDelete, 0);
        yes();
        assertEquals(Arrays.asList(), names(library));
        assertEquals(Arrays.asList(), names(library()));
    }

    @Test
    public void bookmarksGoToTheDriveFolderAndComeBack() throws Exception {
        // Another file of the app folder is listed ahead of the bookmarks file.
        new File(files, "drive/appfolder").mkdirs();
        new File(files, "drive/appfolder/Another file.txt").createNewFile();
        record("Novel", "/books/novel.txt", "2020-01-01-10-00-00", "");
        record("Novel", "/books/novel.txt", "2020-01-02-10-00-00", "Ending");
        Library library = library();
        menu(library).performIdentifierAction(R.id.syncToCloud, 0);
        Host.run(500);
        File drive = new File(files, "drive/appfolder/Elsaro_Speed_Reading_Bookmarks.dat");
        String uploaded = new String(Files.readAllBytes(drive.toPath()), StandardCharsets.UTF_8);
        // The uploaded file holds the bare file name and the bookmark name, each on a line of its
        // own.
        assertTrue(uploaded, uploaded.contains("\nnovel.txt\n") && uploaded.contains("\nEnding\n"));

        // Added after the upload, so syncing back from the drive file must drop it.
        record("Novel", "/books/novel.txt", "2020-01-03-10-00-00", "Later");
        library = library();
        assertEquals(3, rows(library).size());
        menu(library).performIdentifierAction(R.id.syncFromCloud, 0);
        Host.run(1000);
        List<String> rows = rows(library);
        // After the sync only the two uploaded rows remain, Later gone.
        assertEquals(Arrays.asList("Novel | Ending", "Novel | Progress: 50.00%"), rows);
        pick(library, 0);
        assertEquals("/books/novel.txt", shadowOf(library).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void aFreshAppOpeningASyncedFileRelinksItsRowsAndStartsAtTheSyncedPlace() throws Exception {
        MainActivity main = read("tale.txt", TALE);
        String[] mark = moveAndPlay(main);
        bookmark(main, "Kilo");
        main.findViewById(R.id.next).performClick();
        Host.run(300);
        String[] last = place(main);
        reader.pause().stop();
        read("memo.txt", "Just one short line.");
        reader.pause().stop();
        menu(library()).performIdentifierAction(R.id.syncToCloud, 0);
        Host.run(500);

        // Clearing the reader's saved preferences leaves only the synced records to say where to
        // resume.
        main.getSharedPreferences("Paragraph", 0).edit().clear().commit();
        menu(library()).performIdentifierAction(R.id.menuLibraryDelete, 0);
        yes();
        menu(library()).performIdentifierAction(R.id.syncFromCloud, 0);
        Host.run(1000);
        new File(files, "here").mkdir();
        // Same file name in a new folder, so the synced rows must be matched to it by name and
        // pointed at this path.
        main = read("here/tale.txt", TALE);
        assertEquals(Arrays.asList(last), Arrays.asList(place(main)));
        Library library = openLibrary(main);
        List<String> rows = rows(library);
        // Three rows: tale's last place, its bookmark, and memo.
        assertEquals(rows.toString(), 3, rows.size());
        pick(library, rows.indexOf("tale | Kilo"));
        assertEquals(new File(files, "here/tale.txt").getPath(), shadowOf(library).getResultIntent().getStringExtra("result"));
        backToReader(main, library);
        assertEquals(Arrays.asList(mark), Arrays.asList(place(main)));
    }

    @Test
    public void theSamePackageLibraryShowsOnlyTheMenuItemsItHandles() {
        // The import makes a bare Library mean the one in the library package; the full name picks
        // the same-package class, which hides every item but these four.
        assertEquals(Arrays.asList("Sort by name", "Sort by time", "Delete all", "Help"),
                shownItems(Robolectric.buildActivity(elsaro.wolf.speedreading.Library.class).setup().get()));
        assertEquals(8, shownItems(library()).size());
    }

    private static List<String> shownItems(Activity activity) {
        // The items sit in the submenu of LibrarySetting; only visible ones are counted.
        Menu items = menu(activity).findItem(R.id.LibrarySetting).getSubMenu();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.getItem(i).isVisible()) {
                shown.add(items.getItem(i).getTitle().toString());
            }
        }
        return shown;
    }

    /** Adds a bookmark by a long press on the Library button, as a user names one. */
    private static void bookmark(MainActivity main, String name) {
        // A long press on the Library action view opens the dialog that names a new bookmark.
        MenuItemCompat.getActionView(menu(main).findItem(R.id.Library)).performLongClick();
        ((EditText) shadowOf(dialog()).getView()).setText(name);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Opens a text file in the reader, as a file manager hands it over. */
    private MainActivity read(String name, String text) throws Exception {
        File file = new File(files, name);
        // Written as UTF-8 and handed over as a text/plain VIEW intent; Host.start returns once a
        // word shows, and reader now drives this activity.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        reader = Host.start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain"));
        return reader.get();
    }

    /** Goes on to the second page of TALE and reads a few words there. */
    private String[] moveAndPlay(MainActivity main) {
        // Two taps of next reach the second page; play runs for 700 ms and then stops, so the
        // place lies past Kilo.
        main.findViewById(R.id.next).performClick();
        main.findViewById(R.id.next).performClick();
        Host.run(300);
        main.findViewById(R.id.play).performClick();
        Host.run(700);
        main.findViewById(R.id.play).performClick();
        Host.run(300);
        String[] place = place(main);
        assertTrue(place[2], place[2].endsWith(" 2 of 2"));
        assertNotEquals("Kilo", place[0]);
        return place;
    }

    private static String[] place(MainActivity main) {
        // Word, paragraph label, page label, in that order.
        return new String[] {Host.word(main), Host.text(main, R.id.Para), Host.text(main, R.id.Page)};
    }

    /** Taps the Library action view; the reader goes to the background behind the library. */
    private Library openLibrary(MainActivity main) {
        MenuItemCompat.getActionView(menu(main).findItem(R.id.Library)).performClick();
        // Stopped as the reader is when the library covers it.
        reader.pause().stop();
        // Kept so backToReader can answer with the same request code.
        started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Library.class.getName(), started.intent.getComponent().getClassName());
        // Built from the reader's own intent, so the library sees whatever the reader put in it.
        screen = Robolectric.buildActivity(Library.class, started.intent).setup();
        return screen.get();
    }

    private Library library() {
        // A library with no starting intent, as when opened on its own.
        screen = Robolectric.buildActivity(Library.class).setup();
        return screen.get();
    }

    private void backToReader(MainActivity main, Library library) {
        // Restart, then the result, then resume, so the reader gets its result before it is back
        // in front; 1500 ms lets it reload the file.
        reader.restart();
        shadowOf(main).callOnActivityResult(started.requestCode, shadowOf(library).getResultCode(),
                shadowOf(library).getResultIntent());
        reader.resume();
        Host.run(1500);
    }

    /** A record as the reader writes it: page 3, paragraph 2 of 20 (page-relative), word 4. */
    private static void record(String name, String path, String date, String bookmark) {
        // Writes the record straight into the store, without the reader.
        LibraryDatabase store = new LibraryDatabase(RuntimeEnvironment.getApplication());
        store.open();
        // The third argument is 5 for a .pdf path and 0 otherwise; the last three numbers are the
        // page, paragraph and word named above.
        store.saveBookRecord(name, path, path.endsWith(".pdf") ? 5 : 0, 12, "First paragraph.", 20,
                "The third paragraph.", 50.0, date, bookmark, 3, 2, 4);
        store.close();
    }

    private static Menu menu(Activity activity) {
        // The toolbar with the action_bar id carries the activity's menu.
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
    }

    /** Each row as shown: the name, then the progress or the bookmark's name. */
    private static List<String> rows(Library library) {
        ListView list = (ListView) library.findViewById(R.id.libraryListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convert view builds each row anew, so the text reflects the adapter's current
            // data.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.libraryListFilename)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.libraryListProgress)).getText());
        }
        return rows;
    }

    private static List<String> names(Library library) {
        List<String> names = new ArrayList<>();
        for (String row : rows(library)) {
            // Cuts at the first " | ", so a name containing it would come back short.
            names.add(row.substring(0, row.indexOf(" | ")));
        }
        return names;
    }

    private static void pick(Library library, int row) {
        ((ListView) library.findViewById(R.id.libraryListView)).performItemClick(null, row, 0);
    }

    /** Long-presses a row and picks an entry of its options (Details, Rename..., Delete). */
    private static void option(Library library, int row, int entry) {
        ListView list = (ListView) library.findViewById(R.id.libraryListView);
        // Calls the long-press listener directly, with no row view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
        // Picks the entry by its position in the options list.
        shadowOf(dialog()).clickOnItem(entry);
        Host.run(100);
    }

    private static void rename(String name) {
        ((EditText) shadowOf(dialog()).getView()).setText(name);
        yes();
    }

    private static void yes() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
    }

    private static AlertDialog dialog() {
        // The newest dialog; earlier ones are not dismissed, so helpers always act on the last one
        // opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
