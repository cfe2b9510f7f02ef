/*
 * Checks that MainActivity, run under Robolectric, reads text from outside sources: clipboard
 * pastes, ACTION_SEND shares, pages from a loopback HttpServer, a local PocketServer, a Dropbox
 * chooser answer and a Google Drive result. Each test launches an activity through Host and feeds
 * it one input. It then polls with until or shows until the expected word or dialog appears,
 * because the app only answers after it has been given running time. The web server is created
 * fresh for each test in startWeb and stopped in stopWeb. serve registers handlers on it and hands
 * back the URLs the tests paste or share.
 */
package elsaro.wolf.speedreading;

import static elsaro.wolf.speedreading.Host.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import com.dropbox.chooser.android.DbxChooser;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.OpenFileActivityBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import pocket.PocketServer;

/** Text that comes from elsewhere: the clipboard, a share, web pages, Pocket, Dropbox, Drive. */
@RunWith(RobolectricTestRunner.class)
public class TextFromElsewhereTest {

    /**
     * JUnit makes a new folder for each test and deletes it afterwards; it holds the Pocket
     * articles and the Dropbox file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The web, on loopback. */
    private HttpServer web;

    @Before
    public void startWeb() throws Exception {
        // Port 0 lets the system pick a free port, so serve must read the real one back from
        // getAddress. A backlog of 0 leaves the system default.
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The server runs before any handler exists; serve adds contexts to it later, while it is
        // running.
        web.start();
    }

    @After
    public void stopWeb() {
        // Stops at once, without waiting for any exchange still in progress.
        web.stop(0);
    }

    /** Serves the page at path, after a delay in milliseconds, and returns its URL. */
    private String serve(String path, String type, byte[] page, long delay) {
        // HttpServer refuses a second context on the same path, so each path can be served only
        // once per test. A new server per test keeps paths from clashing across tests.
        web.createContext(path, exchange -> {
            try {
                // Holds the answer back so the app is still loading when the test acts;
                // backCancelsASlowPage uses 1000 ms.
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // The interrupt flag is set again and the page is still sent.
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            // The length is the byte count, not the character count, so pages encoded in
            // ISO-8859-1 or UTF-8 are sent whole.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        // The port is read back here because the server was bound to port 0.
        return "http://127.0.0.1:" + web.getAddress().getPort() + path;
    }

    private String serve(String path, String html) {
        // Shorthand for an HTML page: the bytes are UTF-8, to match the declared charset, and
        // there is no delay.
        return serve(path, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8), 0);
    }

    /** Runs the app, up to 20 seconds, until it gives something other than null or false. */
    private static <T> T until(Supplier<T> done) {
        // Checked once before the app runs, so a condition that is already true returns without
        // waiting.
        T result = done.get();
        // The loop stops on the first value that is neither null nor Boolean.FALSE, or after 20000
        // ms. On timeout the last value is returned as it is, and callers assert on it.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && (result == null || Boolean.FALSE.equals(result)); result = done.get()) {
            Host.run(100);
        }
        return result;
    }

    /** Waits for the activity to show the word, and checks it does. */
    private static void shows(MainActivity activity, String word) {
        // The supplier gives a Boolean, so false keeps the loop going. The assert afterwards
        // reports the word actually shown when the wait timed out.
        until(() -> word.equals(Host.word(activity)));
        assertEquals(word, Host.word(activity));
    }

    private static void paste(MainActivity activity, String text) {
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("text", text));
        // The clip must be set before the menu item fires, since the paste entry reads whatever
        // clip is current.
        menu(activity, R.id.menuPasteText);
    }

    private static MainActivity share(String text, String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        // A null subject still puts an EXTRA_SUBJECT entry, holding null.
        return Host.launch(intent.putExtra(Intent.EXTRA_SUBJECT, subject));
    }

    /** Presses BACK, as the device's key does. */
    private static void back(MainActivity activity) {
        // Only the key-up is delivered, straight to the activity, with no matching key-down.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Clicks OK on the error dialog on show, after checking its title and message. */
    private static void okError(String title, String message) {
        // Only a dialog that is showing and has the wanted title ends the wait. Older dialogs, or
        // ones already dismissed, give null and keep it polling.
        AlertDialog dialog = until(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest.isShowing() && title.equals(String.valueOf(shadowOf(latest).getTitle())) ? latest : null;
        });
        // The message is checked only once the title has matched.
        assertEquals(message, String.valueOf(shadowOf(dialog).getMessage()));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Gives the app 300 ms to handle the click before the test goes on.
        Host.run(300);
    }

    @Test
    public void pasteReadsTextAndLoadsALink() {
        // Launched with no intent, so nothing is loaded until the paste.
        MainActivity activity = Host.launch(null);
        paste(activity, "Pasted words to read.");
        shows(activity, "Pasted");

        // The clip is a URL this time, so the app fetches the page instead of reading the text
        // itself.
        paste(activity, serve("/page.html", "<html><head><title>Page title</title></head>"
                + "<body><p>Web words here.</p></body></html>"));
        // The first word is "Page", not "Web": the page's title is read before its body, and it
        // also becomes the activity's title.
        shows(activity, "Page");
        assertEquals("Page title", activity.getTitle().toString());
    }

    @Test
    public void shareReadsTextALinkAndATitledLink() {
        shows(share("Shared words to read.", null), "Shared");
        String url = serve("/shared.html", "<p>Linked words here.</p><p>More.</p>");
        shows(share(url, null), "Linked");
        // The shared text is the headline, a blank line and the URL, with the headline as the
        // subject as well. The link is still followed, so "Linked" shows instead of "A".
        shows(share("A headline\n\n" + url, "A headline"), "Linked");
    }

    @Test
    public void shareWithoutTextSaysNothingIsLoadedThenCloses() {
        // The share carries a type but no EXTRA_TEXT.
        MainActivity activity = Host.launch(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        okError("Error", "Nothing is loaded.");
        // Clicking OK on the error closes the activity, since there is nothing to read.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sharedAccentedWordsStayWhole() {
        MainActivity activity = share("Crème brûlée. Łabędź płynie.", null);
        shows(activity, "Crème");
        for (String word : new String[] {"brûlée.", "Łabędź", "płynie."}) {
            // Right steps one word on. Each word must come through with its accented letters
            // intact.
            activity.findViewById(R.id.Right).performClick();
            shows(activity, word);
        }
        // A word that ends in an accented letter gets no phrase pause.
        assertEquals(10, new ReadingPauseCalculator("Łabędź ").getDelay(true));
    }

    @Test
    public void webPageKeepsItsFirstParagraphInItsOwnCharset() {
        MainActivity activity = Host.launch(null);
        // The bytes are ISO-8859-1, and so is the header. "Café" appears only if the app decodes
        // with the charset the page declares; read as UTF-8, the é byte would not survive.
        paste(activity, serve("/latin1.html", "text/html; charset=ISO-8859-1",
                "<p>Café ouvert.</p><p>Deuxième ligne.</p>".getBytes(StandardCharsets.ISO_8859_1), 0));
        shows(activity, "Café");
    }

    @Test
    public void plainTextPageReadsLineByLineAndResumes() {
        MainActivity activity = Host.launch(null);
        // getBytes() uses the platform charset, which is harmless here because the text is plain
        // ASCII.
        String url = serve("/notes.txt", "text/plain; charset=UTF-8", "First line here.\nSecond line here.\n".getBytes(), 0);
        paste(activity, url);
        shows(activity, "First");
        // Each line of a plain-text page is a paragraph, so two lines give "of 2".
        assertEquals("Paragraph 1 of 2", Host.text(activity, R.id.Para));
        activity.findViewById(R.id.next).performClick();
        shows(activity, "Second");
        paste(activity, "Something else.");
        // Going back to the same URL after other text resumes at paragraph 2, so "Second" shows,
        // not "First".
        paste(activity, url);
        shows(activity, "Second");
    }

    @Test
    public void webPageResumesOnThePageItWasLeft() {
        MainActivity activity = Host.launch(null);
        // The first word shown is "Pages", from the title. Five presses of next from there land on
        // the paragraph starting "Gamma.", under the second h1.
        String url = serve("/pages.html", "<title>Pages</title><h1>One</h1><p>Alpha.</p><p>Beta.</p>"
                + "<h1>Two</h1><p>Gamma.</p><p>Delta.</p>");
        paste(activity, url);
        shows(activity, "Pages");
        for (int i = 0; i < 5; i++) {
            activity.findViewById(R.id.next).performClick();
            Host.run(300);
        }
        shows(activity, "Gamma.");
        paste(activity, "Something else.");
        // Reloading the URL returns to the "Gamma." paragraph rather than to the start.
        paste(activity, url);
        shows(activity, "Gamma.");
    }

    @Test
    public void backCancelsASlowPage() {
        MainActivity activity = Host.launch(null);
        paste(activity, "Kept words.");
        shows(activity, "Kept");
        // The page arrives only after 1000 ms, and BACK is pressed straight away while it is still
        // loading.
        paste(activity, serve("/slow.html", "text/html", "<p>Late words.</p>".getBytes(), 1000));
        back(activity);
        // BACK during a load does not close the activity.
        assertFalse(activity.isFinishing());
        // Runs the app for 4 s, well past the 1 s delay, so a late page would have arrived by now.
        // "Kept" still showing proves the load was dropped, not just slow.
        for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end;) {
            Host.run(100);
        }
        shows(activity, "Kept");
        assertEquals("Paragraph 1 of 1", Host.text(activity, R.id.Para));
        // Play works again once the load is cancelled.
        assertTrue(activity.findViewById(R.id.play).isEnabled());
        back(activity);
        // With nothing loading, a second BACK finishes the activity.
        assertTrue(activity.isFinishing());
        // A fresh launch shows "Kept", so the text outlived the finished activity.
        shows(Host.launch(null), "Kept");
    }

    @Test
    public void pocketAuthorizesThenListsAndReadsAnArticle() throws Exception {
        File articles = tmp.newFolder();
        Files.write(new File(articles, "article.html").toPath(),
                "<title>Saved article</title><p>Pocket words here.</p>".getBytes(StandardCharsets.UTF_8));
        // The server reads articles from the folder. The name given here shows up in the list
        // dialog's title.
        PocketServer pocket = new PocketServer(articles, "reader");
        // Points the app at the local server. It is cleared in finally so that later tests fall
        // back to the default.
        System.setProperty("speedreading.pocket.url", pocket.url());
        try {
            MainActivity activity = Host.launch(null);
            menu(activity, R.id.menuPocket);
            // The Pocket entry starts a browser intent. That intent goes through Host.browse and
            // is launched as a second activity, and the article list then shows on that activity.
            MainActivity back = Host.launch(Host.browse(until(() -> shadowOf(activity).getNextStartedActivity())));
            AlertDialog list = until(() -> {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog.isShowing() && "reader's Pocket App".equals(String.valueOf(shadowOf(dialog).getTitle())) ? dialog : null;
            });
            // Picks the only article, whose title supplies the first word.
            shadowOf(list).clickOnItem(0);
            shows(back, "Saved");
        } finally {
            System.clearProperty("speedreading.pocket.url");
            pocket.stop();
        }
    }

    @Test
    public void dropboxChooserAnswerIsRead() throws Exception {
        File file = tmp.newFile("box.txt");
        Files.write(file.toPath(), "Dropbox words here.".getBytes(StandardCharsets.UTF_8));
        MainActivity activity = Host.launch(null);
        menu(activity, R.id.menuDropbox);
        // The Dropbox entry must start its chooser for a result with ACTION_CHOOSE.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DbxChooser.ACTION_CHOOSE, chooser.getAction());
        // The chooser's answer is faked: RESULT_OK with the file's Uri as the data, which is where
        // DbxChooser.Result takes its link from.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shows(activity, "Dropbox");
    }

    @Test
    public void googleDriveFileIsCopiedAndReadThenLogoutClearsTheAccount() throws Exception {
        MainActivity activity = Host.launch(null);
        File drive = new File(activity.getFilesDir(), "drive");
        drive.mkdirs();
        // The Drive file is put under the app's files folder, in drive, and named by the DriveId
        // below.
        Files.write(new File(drive, "book.txt").toPath(), "Drive words here.".getBytes(StandardCharsets.UTF_8));
        menu(activity, R.id.menuGDrive);
        // The Drive picker is started through an IntentSender with request code 222, and the
        // result is fed back under that same code.
        assertEquals(222, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        shadowOf(activity).callOnActivityResult(222, Activity.RESULT_OK, new Intent().putExtra(
                OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID, DriveId.decodeFromString("book.txt")));
        shows(activity, "Drive");
        // The picked file is also expected as a copy under Google Drive on external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Google Drive/book.txt").isFile());
        // Once a file has been opened, the logout entry shows; logging out hides it again.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menuLogoutGoogle).isVisible());

        menu(activity, R.id.menuLogoutGoogle);
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menuLogoutGoogle).isVisible());
    }

    @Test
    public void googleDriveFileThatCannotBeOpenedLeavesTheTextThere() {
        MainActivity activity = Host.launch(null);
        paste(activity, "Kept words.");
        shows(activity, "Kept");
        menu(activity, R.id.menuGDrive);
        // missing.txt does not exist under files/drive, so opening it fails.
        shadowOf(activity).callOnActivityResult(222, Activity.RESULT_OK, new Intent().putExtra(
                OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID, DriveId.decodeFromString("missing.txt")));
        okError("Error", "Error loading Google Drive");
        // After the error no progress dialog may still be showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
        shows(activity, "Kept");
        // The earlier text and the play button are left as they were.
        assertTrue(activity.findViewById(R.id.play).isEnabled());
    }
}
