/*
 * Writes a file of each format into external storage and loads it through a way a user has: a VIEW
 * intent from another app, the Load Text file browser, or a Library, Dropbox or Kindle menu
 * answered with a result intent. Files come from literal strings, the com.lowagie PDF writer,
 * epublib, a zip stream or the MOBI builder at the end. Each test checks the title, the page and
 * paragraph labels, and the words reached by tapping to the right. Several reload the file after
 * another one to check it resumes where reading stopped. Loading runs in the background, so
 * waitFor and the dialog checks poll with Host.run until the expected state appears.
 */
package elsaro.wolf.speedreading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubWriter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Each file format, loaded from the starts a user has: another app, the menus, the library. */
@RunWith(RobolectricTestRunner.class)
public class LoadFileTest {

    /**
     * Eight words; the PDF and FB2 tests expect them split on spaces, with FB2 headings added.
     */
    private static final String TEXT = "Alpha beta gamma. Delta epsilon. Zeta eta theta.";
    /**
     * The h1 and h2 split the page into two sections, and both headings are read as words.
     */
    private static final String HTML = "<html><body><h1>Chapter One</h1><p>Alpha beta gamma.</p>"
            + "<p>Delta epsilon.</p><h2>Chapter Two</h2><p>Zeta eta theta.</p></body></html>";
    /**
     * The book-title gives the activity its title; the section titles come back upper-case as
     * words, as the tests expect.
     */
    private static final String FB2 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><FictionBook><description>"
            + "<book-title>Fb Book</book-title></description><body><title><p>Chapter One</p></title>"
            + "<p>Alpha beta gamma.</p><p>Delta epsilon.</p><section><title><p>Chapter Two</p></title>"
            + "<p>Zeta eta theta.</p></section></body></FictionBook>";

    /**
     * External storage; browse walks the file browser's folders down from the root's first folder
     * to reach files here.
     */
    private final File dir = Environment.getExternalStorageDirectory();

    @Test
    public void textFileFromAnotherAppReadsFromTheFirstWordAndResumes() throws Exception {
        // The blank line doesn't count as a paragraph, so three paragraphs: "One two three four.",
        // "Five six seven." and the last line.
        File txt = write("notes.txt", "One two three four.\n\nFive six seven.\nEight nine ten eleven twelve.\n");
        MainActivity activity = view(txt, "text/plain", "One");
        assertEquals("notes", activity.getTitle());
        assertEquals("Paragraph 1 of 3", Host.text(activity, R.id.Para));
        assertEquals("⌚ 00:03", Host.text(activity, R.id.time));
        // Five words cross from the first paragraph into the second, stopping on Five.
        assertEquals(Arrays.asList("One two three four. Five".split(" ")), read(activity, 5));

        File other = write("other.txt", "Something else.");
        browse(activity, other, "other", "Something");
        // Loading another file and coming back resumes at Five, the word last shown, in paragraph
        // 2.
        browse(activity, txt, "notes", "Five");
        assertEquals("Paragraph 2 of 3", Host.text(activity, R.id.Para));

        // Text before the first page marker is a page of its own.
        browse(activity, write("paged.txt", "Foreword.\n<<Page 1>>\nOne a.\n"), "paged", "Foreword.");
        assertEquals("Paragraph 1 of 2", Host.text(activity, R.id.Para));
        // Only three words: read stops when a tap leaves the word on show unchanged, at the end of
        // the text.
        assertEquals(Arrays.asList("Foreword.", "One", "a."), read(activity, 5));
    }

    @Test
    public void htmlFileFromTheBrowserKeepsItsFirstParagraphAndResumesInItsSection() throws Exception {
        File html = write("page.html", HTML);
        // Launched with no intent, so the HTML arrives only through the file browser.
        MainActivity activity = Host.launch(null);
        browse(activity, html, "page", "Chapter");
        assertEquals("page", activity.getTitle());
        assertEquals("Section 1 of 2", Host.text(activity, R.id.Page));
        List<String> words = read(activity, 10);
        assertEquals(Arrays.asList("Chapter One Alpha beta gamma. Delta epsilon. Chapter Two Zeta".split(" ")), words);
        // h1, p, p, h2, p make five paragraphs, and Zeta stands in the fifth.
        assertEquals("Paragraph 5 of 5", Host.text(activity, R.id.Para));

        browse(activity, write("other.txt", "Something else."), "other", "Something");
        // Reopened after another file, the page resumes in the second section at Zeta.
        browse(activity, html, "page", "Zeta");
        assertEquals("Section 2 of 2", Host.text(activity, R.id.Page));

        // A paragraph left open ends where the next one begins.
        browse(activity, write("open.html", "<p>Open paragraph.<p>Closed paragraph.</p>"), "open", "Open");
        assertEquals(Arrays.asList("Open paragraph. Closed paragraph.".split(" ")), read(activity, 10));
    }

    @Test
    public void pdfReadsEveryPageAndEachPdfShowsItsOwnName() throws Exception {
        File pdf = new File(dir, "report.pdf");
        Document document = new Document();
        // Two pages: the first two sentences on page one, the third on page two.
        PdfWriter.getInstance(document, new FileOutputStream(pdf));
        document.open();
        document.add(new Paragraph("Alpha beta gamma."));
        document.add(new Paragraph("Delta epsilon."));
        document.newPage();
        document.add(new Paragraph("Zeta eta theta."));
        document.close();
        MainActivity activity = view(pdf, "application/pdf", "Alpha");
        assertEquals("report", activity.getTitle());
        assertEquals("Page 1 of 2", Host.text(activity, R.id.Page));
        // Twenty are asked for, but read stops after the eighth, the last word of the second page.
        assertEquals(Arrays.asList(TEXT.split(" ")), read(activity, 20));
        assertEquals("Paragraph 3 of 3", Host.text(activity, R.id.Para));

        // A copy with identical bytes must still be loaded as its own file, with its own path in
        // the toast and its own name as title.
        File copy = Files.copy(pdf.toPath(), new File(dir, "copy.pdf").toPath()).toFile();
        browse(activity, copy, "copy", "Alpha");
        assertEquals("Loaded from " + copy.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertEquals("copy", activity.getTitle());
    }

    @Test
    public void aPdfPageAskedForWhileTheLoadFailsOnItShowsThatItDidNotLoad() throws Exception {
        File pdf = new File(dir, "broken.pdf");
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(pdf));
        document.open();
        document.add(new Paragraph("Alpha beta gamma."));
        document.newPage();
        // A long second page whose last string is never closed: reading it takes a while, then fails.
        PdfContentByte page = writer.getDirectContent();
        page.beginText();
        page.setFontAndSize(BaseFont.createFont(), 12);
        for (int i = 0; i < 500000; i++) {
            // Half a million show-text calls make the second page long enough that the first page
            // can load before the second fails.
            page.showText("word ");
        }
        page.endText();
        page.setLiteral("(never closed");
        document.close();
        // Fast forward once the first page has loaded, while the second is still being read.
        MainActivity activity = Host.launch(null);
        // Asks the library and answers it with the PDF's path, as the library's result does.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.Library));
        answer(activity, new Intent().putExtra("result", pdf.getAbsolutePath()));
        // Waits up to about two seconds for the paragraph label to report the PDF is loading.
        for (int i = 0; i < 100 && !Host.text(activity, R.id.Para).startsWith("Loading PDF"); i++) {
            Host.run(20);
        }
        activity.findViewById(R.id.ff).performClick();
        // Waits up to about fifty seconds for "(Page", the word the test expects on show once the
        // second page fails.
        for (int i = 0; i < 500 && !Host.word(activity).equals("(Page"); i++) {
            Host.run(100);
        }
        assertEquals("Page 2 of 2", Host.text(activity, R.id.Page));
        assertEquals("(Page", Host.word(activity));
    }

    @Test
    public void epubFromAnotherAppReadsEveryChapterAndResumesWhereReadingStopped() throws Exception {
        Book book = new Book();
        book.getMetadata().addTitle("Epub Book");
        book.addSection("One", new Resource(("<html><body><p>Alpha beta gamma.</p><p>Delta epsilon.</p>"
                + "</body></html>").getBytes(StandardCharsets.UTF_8), "one.html"));
        book.addSection("Two", new Resource("<html><body><p>Zeta eta theta. Iota kappa.</p></body></html>"
                .getBytes(StandardCharsets.UTF_8), "two.html"));
        File epub = new File(dir, "book.epub");
        try (FileOutputStream out = new FileOutputStream(epub)) {
            new EpubWriter().write(book, out);
        }
        MainActivity activity = view(epub, "application/epub+zip", "Alpha");
        // The title comes from the book's metadata, not from the file name.
        assertEquals("Epub Book", activity.getTitle());
        assertEquals("Chapter 1 of 2", Host.text(activity, R.id.Page));
        // All five words of chapter one, then the first of chapter two.
        assertEquals(Arrays.asList("Alpha beta gamma. Delta epsilon. Zeta".split(" ")), read(activity, 6));

        // Reading stops in the pause after "theta.", where no word is on show.
        activity.findViewById(R.id.play).performClick();
        // Polls in 20 ms steps, up to four seconds, for the pause with no word shown.
        for (int i = 0; i < 200 && !Host.word(activity).isEmpty(); i++) {
            Host.run(20);
        }
        activity.findViewById(R.id.play).performClick();
        assertEquals("", Host.word(activity));
        browse(activity, write("other.txt", "Something else."), "other", "Something");
        // Reopened, the book is in the same pause, so "" is the word to wait for.
        browse(activity, epub, "book", "");
        assertEquals("Chapter 2 of 2", Host.text(activity, R.id.Page));
        // One tap to the right leaves the pause; read then goes from Iota.
        activity.findViewById(R.id.Right).performClick();
        Host.run(100);
        assertEquals(Arrays.asList("Iota", "kappa."), read(activity, 5));
    }

    @Test
    public void anEpubWithoutChaptersAfterABookOfChaptersShowsItsErrorAndKeepsThatBook() throws Exception {
        Book book = new Book();
        // Sections without html or body tags; the second file gets a book with no sections at all.
        book.addSection("One", new Resource("<p>Alpha beta.</p>".getBytes(StandardCharsets.UTF_8), "one.html"));
        book.addSection("Two", new Resource("<p>Gamma delta.</p>".getBytes(StandardCharsets.UTF_8), "two.html"));
        File chapters = new File(dir, "chapters.epub");
        File empty = new File(dir, "empty.epub");
        try (FileOutputStream out = new FileOutputStream(chapters); FileOutputStream none = new FileOutputStream(empty)) {
            new EpubWriter().write(book, out);
            new EpubWriter().write(new Book(), none);
        }
        MainActivity activity = view(chapters, "application/epub+zip", "Alpha");
        // A background task's uncaught exception ends the app on a device.
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects the exception instead of ending the run, so the test can assert on it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            browse(activity, empty, "empty", "Alpha");
            Host.run(1000);
        } finally {
            // Restored even when browse fails, so later tests see the handler they had before.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals("[]", crashes.toString());
        // The error dialog appears, and the page label shows the chapter book is still loaded.
        assertEquals("Error loading ePub", dialogTitle());
        assertEquals("Chapter 1 of 2", Host.text(activity, R.id.Page));
    }

    @Test
    public void fb2FromAnotherAppAndZippedFb2FromDropboxReadTheSameWords() throws Exception {
        MainActivity activity = view(write("book.fb2", FB2), "application/fb2", "CHAPTER");
        assertEquals("Fb Book", activity.getTitle());
        // TEXT with the two chapter headings spliced in where they fall.
        List<String> words = Arrays.asList(("CHAPTER ONE " + TEXT.replace("Zeta", "CHAPTER TWO Zeta")).split(" "));
        assertEquals(words, read(activity, 20));

        File zip = new File(dir, "zipped.fb2.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The zip holds the FB2 as a single entry.
            out.putNextEntry(new ZipEntry("zipped.fb2"));
            out.write(FB2.getBytes(StandardCharsets.UTF_8));
        }
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuDropbox));
        // Dropbox answers with the zip's file URI as data, not a path extra.
        answer(activity, new Intent().setData(Uri.fromFile(zip)));
        waitFor(activity, "CHAPTER");
        assertEquals("Chapter 1 of 2", Host.text(activity, R.id.Page));
        assertEquals(words, read(activity, 20));
    }

    @Test
    public void kindleBooksFromTheKindleFolderAndALockedOneFromTheLibrary() throws Exception {
        MainActivity activity = Host.launch(null);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuKindle));
        Host.run(300);
        // The Kindle folder doesn't exist yet, so the search finds nothing.
        assertEquals("No Kindle books were found on this device.", dialogTitle());

        // The folder the Kindle menu searches, under external storage.
        File kindle = new File(dir, "Android/data/com.amazon.kindle/files");
        kindle.mkdirs();
        Files.write(new File(kindle, "b.azw").toPath(), mobi("Book B", HTML, false));
        Files.write(new File(kindle, "a.prc").toPath(), mobi("Book A", "<p>One paragraph only.</p>", false));
        File locked = new File(kindle, "c.azw3");
        // The drm flag makes mobi write 2 instead of 0 at offset 12 of the MOBI header.
        Files.write(locked.toPath(), mobi("Locked C", HTML, true));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuKindle));
        Host.run(300);
        // The list shows books by title, so the pick is by "Book B", not by file name.
        pick("Book B");
        waitFor(activity, "Book");
        assertEquals("Book B", activity.getTitle());
        // The title is read first as words of its own, then the HTML with its headings.
        assertEquals(Arrays.asList(("Book B CHAPTER ONE " + TEXT.replace("Zeta", "CHAPTER TWO Zeta")).split(" ")),
                read(activity, 20));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.Library));
        answer(activity, new Intent().putExtra("result", locked.getAbsolutePath()));
        Host.run(1000);
        // The locked book fails with the loader's own message, and Book B stays loaded.
        assertEquals("java.io.IOException: Book is DRM-Encrypted!", dialogMessage());
        assertEquals("Book B", activity.getTitle());

        // A book whose text is the file's last record: no end record follows it. A bold word
        // stays in its paragraph.
        byte[] book = mobi("Book D", "<p>One <b>bold</b> paragraph.</p>", false);
        File last = new File(kindle, "d.mobi");
        // Cuts the four bytes mobi writes after the last record and lowers the record count at
        // offset 76 from 3 to 2, so the text is the final record.
        Files.write(last.toPath(), ByteBuffer.wrap(Arrays.copyOf(book, book.length - 4)).putShort(76, (short) 2).array());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.Library));
        answer(activity, new Intent().putExtra("result", last.getAbsolutePath()));
        waitFor(activity, "Book");
        assertEquals("Book D", activity.getTitle());
        // "bold" comes between "One" and "paragraph." as an ordinary word.
        assertEquals(Arrays.asList("Book D One bold paragraph.".split(" ")), read(activity, 10));
    }

    @Test
    public void savedTextLoadsBackWithItsPages() throws Exception {
        MainActivity activity = view(write("book.fb2", FB2), "application/fb2", "CHAPTER");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuSaveText));
        Host.run(300);
        // The storage path below the root's first folder, folder by folder, as browse does it.
        Path below = dir.toPath().getRoot().resolve(dir.toPath().getName(0)).relativize(dir.toPath());
        for (Path folder : below) {
            pick(folder.toString());
        }
        // Two confirmations, each followed by time for the dialog or the save to finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(300);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(1000);
        // Exactly one saved text is expected, named with Text_ at the start and .txt at the end.
        File[] saved = dir.listFiles((folder, name) -> name.startsWith("Text_") && name.endsWith(".txt"));
        assertEquals(1, saved.length);
        assertEquals("Saved file to " + saved[0].getAbsolutePath(), ShadowToast.getTextOfLatestToast());

        MainActivity reopened = view(saved[0], "text/plain", "CHAPTER");
        assertEquals("Chapter 1 of 2", Host.text(reopened, R.id.Page));
        // The headings are saved as paragraphs of their own: title, two paragraphs, title,
        // paragraph.
        assertEquals("Paragraph 1 of 5", Host.text(reopened, R.id.Para));
        assertEquals(Arrays.asList(("CHAPTER ONE " + TEXT.replace("Zeta", "CHAPTER TWO Zeta")).split(" ")),
                read(reopened, 20));
    }

    @Test
    public void unreadableFilesFromTheLibraryGiveTheLoadersOwnErrors() throws Exception {
        MainActivity activity = Host.launch(null);
        String first = Host.word(activity);
        // A fixed seed gives the same 400 bytes on every run.
        byte[] junk = new byte[400];
        new java.util.Random(7).nextBytes(junk);
        String[][] cases = {
                {"junk.txt", "Error loading text"}, {"junk.htm", "Error loading web page"},
                {"junk.pdf", "Error loading PDF"}, {"junk.mobi", "Error loading Kindle"},
                {"plain.fb2", "Error loading FB2"}, {"bookazw3", "File not supported!"}};
        // The last case has no dot in its name, so no loader takes it and the unsupported-file
        // message shows instead.
        for (String[] c : cases) {
            File file = new File(dir, c[0]);
            // plain.fb2 is well-formed XML with no description, so it is the only case that isn't
            // random bytes.
            Files.write(file.toPath(), c[0].equals("plain.fb2")
                    ? ("<?xml version=\"1.0\"?><FictionBook><body><p>" + TEXT + TEXT + "</p></body></FictionBook>").getBytes() : junk);
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.Library));
            answer(activity, new Intent().putExtra("result", file.getAbsolutePath()));
            // Polls up to five seconds for the case's error title.
            for (int i = 0; i < 50 && !c[1].equals(dialogTitle()); i++) {
                Host.run(100);
            }
            assertEquals(c[0], c[1], dialogTitle());
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.run(200);
            // After the error is dismissed, the word from launch is still on show.
            assertEquals(first, Host.word(activity));
        }
    }

    private File write(String name, String text) throws Exception {
        // Returns the written file so callers can load it by path.
        return Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    private static MainActivity view(File file, String type, String firstWord) {
        MainActivity activity = Host.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type));
        // Fails after about fifteen seconds if that word never appears.
        waitFor(activity, firstWord);
        return activity;
    }

    /** Menu Load Text, then the file browser's folders down to the file, then the file. */
    private static void browse(MainActivity activity, File file, String label, String firstWord) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuLoadText));
        Host.run(300);
        Path path = file.getAbsoluteFile().toPath();
        // For /a/b/c/file.txt this is b/c, walked as b then c below /a.
        Path below = path.getRoot().resolve(path.getName(0)).relativize(path.getParent());
        // If the browser already shows that folder, as when it opens where it last was, the folder
        // walk is skipped.
        if (!dialogTitle().endsWith(below.toString())) {
            for (Path folder : below) {
                pick(folder.toString());
            }
        }
        pick(label);
        waitFor(activity, firstWord);
    }

    /** Taps the row of the shown list dialog that shows the label. */
    private static void pick(String label) {
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Only an exact match of the row's label counts.
            if (((TextView) row.findViewById(R.id.filelistFilename)).getText().toString().equals(label)) {
                list.performItemClick(row, i, i);
                Host.run(300);
                return;
            }
        }
        // Fails with the label when no row shows it.
        throw new AssertionError(label + " is not listed");
    }

    /** The chooser or library the activity started answers with the given result. */
    private static void answer(Activity activity, Intent result) {
        // The next activity started for a result, answered RESULT_OK with the given intent.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
        Host.run(300);
    }

    private static void waitFor(MainActivity activity, String word) {
        // Up to 150 rounds of 100 ms before the check fails.
        for (int i = 0; i < 150 && !Host.word(activity).equals(word); i++) {
            Host.run(100);
        }
        assertEquals(word, Host.word(activity));
    }

    /** The words met by tapping the right of the word, from the one on show, at most n. */
    private static List<String> read(MainActivity activity, int n) {
        List<String> words = new ArrayList<>();
        words.add(Host.word(activity));
        while (words.size() < n) {
            activity.findViewById(R.id.Right).performClick();
            Host.run(100);
            String word = Host.word(activity);
            // An unchanged word ends the list, so two equal words in a row would stop it early.
            if (word.equals(words.get(words.size() - 1))) {
                break;
            }
            words.add(word);
        }
        return words;
    }

    private static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // No dialog yet gives "", so polling loops can compare without a null check.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getTitle());
    }

    private static String dialogMessage() {
        // String.valueOf turns a missing message into "null".
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** The smallest MOBI book: a PalmDB header, the MOBI header record, one text record, an end record. */
    private static byte[] mobi(String title, String html, boolean drm) {
        byte[] text = html.getBytes(StandardCharsets.UTF_8);
        byte[] name = title.getBytes(StandardCharsets.UTF_8);
        // 232 bytes before the title, and the title written at offset 232 and recorded there by
        // the values at 84 and 88.
        ByteBuffer header = ByteBuffer.allocate(232 + name.length);
        header.putShort(0, (short) 1).putInt(4, text.length).putShort(8, (short) 1).putShort(10, (short) 4096)
                .putShort(12, (short) (drm ? 2 : 0)).put(16, "MOBI".getBytes()).putInt(20, 216)
                .putInt(24, 2).putInt(28, 65001).putInt(84, 232).putInt(88, name.length).put(232, name);
        // 78 + 24 + 2 = 104: the three record entries written at 78, 86 and 94 are eight bytes
        // each, followed by two bytes.
        int start = 78 + 3 * 8 + 2;
        // For "Book B" the header is 238 bytes, so the text starts at 342 and end is 342 plus its
        // length.
        int end = start + header.capacity() + text.length;
        ByteBuffer file = ByteBuffer.allocate(end + 4);
        file.put(60, "BOOKMOBI".getBytes()).putShort(76, (short) 3)
                .putInt(78, start).putInt(86, start + header.capacity()).putInt(94, end);
        // The four bytes after end are the last record, which the Book D case cuts off.
        file.put(start, header.array()).put(start + header.capacity(), text).putInt(end, 0xe98e0d0a);
        return file.array();
    }
}
