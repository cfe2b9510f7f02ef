/*
 * Robolectric tests of the Evernote list and search screens. Before each test a temporary account
 * folder "reader" is filled with .enml files in notebook subfolders, each with a set last-modified
 * time, and the speedreading.evernote.dir system property points the screens at it; the property
 * is cleared afterwards. Helpers play the device's part for activities started for a result:
 * answer builds the started screen, and giveBack delivers its result. The tests cover sign-in, the
 * notebook and note lists, back navigation, search, and the logout and guid extras.
 */
package elsaro.wolf.speedreading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v7.widget.SearchView;
import elsaro.wolf.speedreading.Evernote.EvernoteListActivity;
import elsaro.wolf.speedreading.Evernote.EvernoteSearchActivity;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The Evernote screens on the stand-in note store: an account folder "reader" with two notebooks. */
@RunWith(RobolectricTestRunner.class)
public class EvernoteTest {
    /**
     * Modification times in milliseconds, ordered MARCH < MAY < JUNE, which fixes the newest-first
     * order checked below.
     */
    private static final long MARCH = 1709640000000L, MAY = 1715000000000L, JUNE = 1718000000000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void account() throws Exception {
        File reader = tmp.newFolder("reader");
        note(reader, "Books/Moby Dick.enml", "<en-note><p>Call me Ishmael.</p></en-note>", MARCH);
        note(reader, "Books/Walden.enml", "<en-note><p>I went to the woods.</p></en-note>", JUNE);
        note(reader, "Recipes/Bread.enml", "<en-note><p>Flour, water, salt and the woods' smoke.</p></en-note>", MAY);
        System.setProperty("speedreading.evernote.dir", reader.getPath());
    }

    @After
    public void noAccount() {
        System.clearProperty("speedreading.evernote.dir");
    }

    private static void note(File account, String path, String content, long updated) throws Exception {
        File file = new File(account, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        // The last-modified time is what the lists show as the note's update date.
        file.setLastModified(updated);
    }

    private static Intent list() {
        return new Intent(RuntimeEnvironment.getApplication(), EvernoteListActivity.class);
    }

    /** Starts the list screen from its intent; a sign-in it asks for is answered as a device would. */
    private static EvernoteListActivity open(Intent intent) throws Exception {
        EvernoteListActivity activity = Robolectric.buildActivity(EvernoteListActivity.class, intent).setup().get();
        Host.run(300);
        ShadowActivity.IntentForResult signIn = shadowOf(activity).peekNextStartedActivityForResult();
        // Request code 14390 marks the sign-in request; any other pending start is left for the
        // test to handle.
        if (signIn != null && signIn.requestCode == 14390) {
            giveBack(answer(activity), activity);
        }
        return activity;
    }

    /** Starts the screen the activity started for a result, as a device would. */
    private static Activity answer(Activity activity) throws Exception {
        // Peeks so the request stays queued for giveBack, then builds the activity class named in
        // the intent's component.
        Intent started = shadowOf(activity).peekNextStartedActivityForResult().intent;
        Activity screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                .asSubclass(Activity.class), started).setup().get();
        Host.run(300);
        return screen;
    }

    /** Hands the finished screen's result back to the activity that started it. */
    private static void giveBack(Activity screen, Activity activity) {
        // Takes the request off the queue, unlike the peek in answer, so each request is answered
        // once.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Host.run(300);
    }

    /** Each shown row as "name | date line". */
    private static List<String> rows(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.elist);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.libraryListFilename)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.libraryListDate)).getText());
        }
        return rows;
    }

    private static void click(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.elist);
        list.performItemClick(null, position, position);
        Host.run(300);
    }

    private static String date(long time) {
        // Uses the default locale's date format, which matches the screens' "Last updated:" line.
        return "Last updated: " + DateFormat.getDateInstance().format(new Date(time));
    }

    private static List<String> names(Activity activity) {
        List<String> names = new ArrayList<String>();
        for (String row : rows(activity)) {
            names.add(row.substring(0, row.indexOf(" | ")));
        }
        return names;
    }

    private static boolean loggedIn() {
        // The login state lives in the "Paragraph" preferences under "Evernote Login".
        return RuntimeEnvironment.getApplication().getSharedPreferences("Paragraph", Context.MODE_PRIVATE)
                .getBoolean("Evernote Login", false);
    }

    private static SearchView searchView(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        // Searches the child views depth-first and returns null when no SearchView is found.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView found = searchView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void signingInListsTheNotebooks() throws Exception {
        EvernoteListActivity activity = Robolectric.buildActivity(EvernoteListActivity.class, list()).setup().get();
        Host.run(300);
        // The first launch asks for sign-in and stays logged out until that result comes back.
        assertEquals(14390, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        assertFalse(loggedIn());

        giveBack(answer(activity), activity);
        assertTrue(loggedIn());
        // The title uses the account folder's name, and the notebooks are its subfolders.
        assertEquals("reader's Notebooks", activity.getTitle().toString());
        assertEquals(Arrays.asList("Books", "Recipes"), names(activity));

        EvernoteListActivity again = open(list());
        // Once logged in, a second launch starts nothing and lists the notebooks straight away.
        assertEquals(null, shadowOf(again).peekNextStartedActivityForResult());
        assertEquals(Arrays.asList("Books", "Recipes"), names(again));
    }

    @Test
    public void aNotebookListsItsNotesNewestFirstAndAPickedNoteIsReturned() throws Exception {
        EvernoteListActivity activity = open(list());
        click(activity, 0);
        assertEquals("Books", activity.getTitle().toString());
        // Inside a notebook, a "/.." row with an empty date comes first, then the notes newest
        // first: Walden (JUNE) before Moby Dick (MARCH).
        assertEquals(Arrays.asList("/.. | ", "Walden | " + date(JUNE), "Moby Dick | " + date(MARCH)), rows(activity));

        // Row 0, "/..", goes back to the notebook list.
        click(activity, 0);
        assertEquals("reader's Notebooks", activity.getTitle().toString());
        assertEquals(Arrays.asList("Books", "Recipes"), names(activity));

        // Row 1 is Recipes in the notebook list, and then Bread inside it, since row 0 of a
        // notebook is "/..".
        click(activity, 1);
        click(activity, 1);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent note = shadowOf(activity).getResultIntent();
        assertEquals("Bread", note.getStringExtra("title"));
        // The guid is the note's path within the account, the title is its file name without
        // .enml, and the content is the raw ENML.
        assertEquals("Recipes/Bread.enml", note.getStringExtra("guid"));
        assertEquals("<en-note><p>Flour, water, salt and the woods' smoke.</p></en-note>", note.getStringExtra("content"));
    }

    @Test
    public void aSearchFromTheActionBarListsTheHitsAndReturnsThePickedNote() throws Exception {
        EvernoteListActivity activity = open(list());
        activity.findViewById(R.id.esearch).performClick();
        Host.run(100);
        // An upper-case query still finds "woods" in Walden and "woods'" in Bread, so matching
        // ignores case.
        searchView(activity.getWindow().getDecorView()).setQuery("WOODS", true);
        Host.run(100);

        // Submitting the query starts EvernoteSearchActivity for a result; hits are listed newest
        // first, JUNE before MAY.
        EvernoteSearchActivity search = (EvernoteSearchActivity) answer(activity);
        assertEquals("Search for: WOODS", search.getTitle().toString());
        assertEquals(Arrays.asList("Walden | " + date(JUNE), "Bread | " + date(MAY)), rows(search));
        click(search, 1);
        assertTrue(search.isFinishing());

        // The search screen's result finishes the list screen with the same note.
        giveBack(search, activity);
        assertTrue(activity.isFinishing());
        assertEquals("Recipes/Bread.enml", shadowOf(activity).getResultIntent().getStringExtra("guid"));
    }

    @Test
    public void theLogoutExtraLogsOut() throws Exception {
        open(list());
        assertTrue(loggedIn());

        EvernoteListActivity activity = open(list().putExtra("logout", true));
        // The logout extra finishes the activity at once and clears the login flag, so a new
        // launch asks for sign-in during setup, before any looper run.
        assertTrue(activity.isFinishing());
        assertFalse(loggedIn());
        EvernoteListActivity again = Robolectric.buildActivity(EvernoteListActivity.class, list()).setup().get();
        assertEquals(14390, shadowOf(again).peekNextStartedActivityForResult().requestCode);
    }

    @Test
    public void theGuidExtraReturnsThatNoteAtOnce() throws Exception {
        // This first launch only makes sure the account is signed in; it is finished before the
        // guid launch.
        open(list()).finish();

        // With a guid extra the note is returned without showing a list, and the title again comes
        // from the file name.
        EvernoteListActivity activity = open(list().putExtra("guid", "Books/Moby Dick.enml"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Moby Dick", shadowOf(activity).getResultIntent().getStringExtra("title"));
        assertEquals("<en-note><p>Call me Ishmael.</p></en-note>", shadowOf(activity).getResultIntent().getStringExtra("content"));
    }
}
