/*
 * Robolectric tests of MainActivity's reading controls. Each test shares text into the activity
 * with a SEND intent and waits until the play button is enabled. It then clicks, touches or
 * presses keys and advances the main looper through Host.run, checking the word shown, the
 * paragraph label, enabled states and saved preferences. read records each distinct word seen
 * while playing, sampled every 50 ms.
 */
package elsaro.wolf.speedreading;

import static elsaro.wolf.speedreading.Host.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The reading controls, tried on a shared text as a user would. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * Twelve paragraphs. The first holds "Dr.", an abbreviation that doesn't end a sentence, and
     * the rest are short numbered lines.
     */
    static final String TEXT = "Ask Dr. Smith now. He sat.\n2 b.\n3 c.\n4 d.\n5 e.\n6 f.\n7 g.\n8 h.\n9 i.\n10 j.\n11 k.\n12 l.";

    static MainActivity launch(String text) {
        return loaded(Host.launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)));
    }

    /** Gives the loading threads time until the text is on the screen (play is enabled). */
    static MainActivity loaded(MainActivity a) {
        // Polls up to 400 times at 50 ms, about 20 s in all, and returns even if play never
        // becomes enabled.
        for (int i = 0; i < 400 && !a.findViewById(R.id.play).isEnabled(); i++) {
            Host.run(50);
        }
        return a;
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(300);
    }

    static void click(MainActivity a, int id) {
        a.findViewById(id).performClick();
        Host.run(300);
    }

    /**
     * A single-pointer event at (x, 100), stamped with the current uptime.
     */
    static void touch(View v, int action, float x) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 100, 0));
    }

    /** Presses play and returns the words shown, looked at every 50 ms, each change once; "" is a pause. */
    static List<String> read(MainActivity a, long ms) {
        List<String> shown = new ArrayList<>();
        shown.add(Host.word(a));
        a.findViewById(R.id.play).performClick();
        for (long t = 0; t < ms; t += 50) {
            Host.run(50);
            // Compares with the last recorded word, so a word shown over several samples appears
            // once and a blank pause appears as "".
            if (!Host.word(a).equals(shown.get(shown.size() - 1))) {
                shown.add(Host.word(a));
            }
        }
        return shown;
    }

    // Playback

    @Test
    public void tapOnTheScreenPlaysAndTapOnTheWordPauses() {
        MainActivity a = launch(TEXT);
        click(a, R.id.mainLayout);
        // Tapping the background starts reading; 300 ms later the fourth word, "now.", is shown.
        assertEquals("now.", Host.word(a));
        click(a, R.id.Middle);
        Host.run(1000);
        // Tapping the middle word pauses reading, so a further second changes nothing.
        assertEquals("now.", Host.word(a));
    }

    @Test
    public void pausingAndPlayingAgainKeepsTheSpeed() {
        MainActivity a = launch("one two three four five six seven eight nine ten eleven twelve");
        a.findViewById(R.id.play).performClick();
        Host.run(50);
        a.findViewById(R.id.Middle).performClick();
        a.findViewById(R.id.play).performClick();
        // 500 WPM: "three" at once, then a word each 120 ms.
        Host.run(550);
        assertEquals("seven", Host.word(a));
    }

    @Test
    public void buttonsMoveByParagraphAndByTen() {
        MainActivity a = launch(TEXT);
        click(a, R.id.next);
        assertEquals("Paragraph 2 of 12", Host.text(a, R.id.Para));
        // Fast-forward moves ten paragraphs, from 2 to 12, and is then disabled; rewind from 11
        // lands on 1.
        click(a, R.id.ff);
        assertEquals("Paragraph 12 of 12", Host.text(a, R.id.Para));
        assertFalse(a.findViewById(R.id.ff).isEnabled());
        click(a, R.id.back);
        assertEquals("11", Host.word(a));
        click(a, R.id.rew);
        assertEquals("Ask", Host.word(a));
        assertFalse(a.findViewById(R.id.rew).isEnabled());
    }

    @Test
    public void autoPauseDecidesWhetherNextStopsTheReading() {
        MainActivity a = launch(TEXT);
        a.findViewById(R.id.play).performClick();
        click(a, R.id.next);
        Host.run(1000);
        // With auto-pause on by default, Next stops the reading at paragraph 2; with it toggled
        // off, reading goes on and reaches paragraph 4.
        assertEquals("2", Host.word(a));
        menu(a, R.id.optionAutoPause);
        a.findViewById(R.id.play).performClick();
        click(a, R.id.next);
        Host.run(1000);
        assertEquals("Paragraph 4 of 12", Host.text(a, R.id.Para));
    }

    @Test
    public void wpmBarSetsTheSpeed() {
        MainActivity a = launch(TEXT);
        View bar = a.findViewById(R.id.seekBar1);
        touch(bar, MotionEvent.ACTION_DOWN, 30);
        touch(bar, MotionEvent.ACTION_UP, 30);
        // A touch at x 30 sets the bar to 100 WPM, yet the WPM preference stores 1 rather than
        // 100.
        assertEquals("100", Host.text(a, R.id.WPM));
        assertEquals(Arrays.asList("Ask", "Dr."), read(a, 550));
        assertEquals(1, a.getSharedPreferences("Paragraph", 0).getInt("WPM", -1));
    }

    @Test
    public void tapOnASideWordStepsOneWord() {
        MainActivity a = launch(TEXT);
        click(a, R.id.RightRight);
        assertEquals("Dr.", Host.word(a));
        click(a, R.id.LeftLeft);
        click(a, R.id.Left);
        assertEquals("Ask", Host.word(a));
        click(a, R.id.next);
        click(a, R.id.LeftLeft);
        // Stepping back from the start of paragraph 2 crosses into paragraph 1 and shows its last
        // word.
        assertEquals("sat.", Host.word(a));
        assertEquals("Paragraph 1 of 12", Host.text(a, R.id.Para));
    }

    @Test
    public void horizontalScrubStepsThroughTheWords() throws InterruptedException {
        MainActivity a = launch(TEXT);
        View screen = a.findViewById(R.id.mainLayout);
        touch(screen, MotionEvent.ACTION_DOWN, 200);
        // Past the first move, dragging left steps a word forward each width / 30 (10 px here).
        for (int x = 185; x >= 125; x -= 15) {
            // Real sleeps keep the moves 30 ms apart in uptime.
            Thread.sleep(30);
            touch(screen, MotionEvent.ACTION_MOVE, x);
        }
        touch(screen, MotionEvent.ACTION_UP, 125);
        Host.run(1000);
        assertEquals("now.", Host.word(a));
    }

    @Test
    public void timeSwitchesBetweenChapterAndTotal() {
        MainActivity a = launch("<<Page 1>>\nOne two three.\n<<Page 2>>\nFour five six seven eight nine.");
        assertTrue(Host.text(a, R.id.time).startsWith("\u231A"));
        click(a, R.id.time);
        assertTrue(Host.text(a, R.id.time).startsWith("\u00A7\u231A"));
        click(a, R.id.time);
        assertTrue(Host.text(a, R.id.time).startsWith("\u231A"));
    }

    @Test
    public void sentenceEndPausesButAListedAbbreviationDoesNot() {
        MainActivity a = launch(TEXT);
        // The pause after "now." shows as "", while "Dr." runs straight into "Smith"; with
        // optionSetPause toggled off, the blank disappears.
        assertEquals(Arrays.asList("Ask", "Dr.", "Smith", "now.", "", "He"), read(a, 1500).subList(0, 6));
        click(a, R.id.rew);
        menu(a, R.id.optionSetPause);
        assertEquals(Arrays.asList("Ask", "Dr.", "Smith", "now.", "He"), read(a, 700).subList(0, 5));
    }

    @Test
    public void singleModeHidesTheSideWords() {
        MainActivity a = launch(TEXT);
        TextView right = (TextView) a.findViewById(R.id.RightRight);
        int side = right.getCurrentTextColor();
        menu(a, R.id.SingleMode);
        // Single mode paints the side word white; toggling it again restores the earlier color.
        assertEquals(0xffffffff, right.getCurrentTextColor());
        menu(a, R.id.SingleMode);
        assertEquals(side, right.getCurrentTextColor());
    }

    @Test
    public void hiddenControlsComeBackOnATouch() {
        MainActivity a = launch(TEXT);
        menu(a, R.id.optionHideControls);
        click(a, R.id.play);
        assertFalse(a.getSupportActionBar().isShowing());
        assertFalse(a.findViewById(R.id.play).isClickable());
        // The touch brings back the action bar and buttons and stops the reading, so the word is
        // unchanged a second later.
        touch(a.findViewById(R.id.Middle), MotionEvent.ACTION_DOWN, 5);
        String word = Host.word(a);
        Host.run(1000);
        assertTrue(a.getSupportActionBar().isShowing());
        assertTrue(a.findViewById(R.id.play).isClickable());
        assertEquals(word, Host.word(a));
    }

    @Test
    public void backKeyCancelsARunningLoadElseCloses() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "book.txt");
        Files.write(file.toPath(), "Never shown.".getBytes("UTF-8"));
        // A slow disk: the load stays queued behind this until it is released.
        CountDownLatch slowDisk = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                slowDisk.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        MainActivity a;
        try {
            a = Host.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain"));
            // Back during the queued load cancels it and leaves the activity open. Once the disk
            // is free, the default text is shown rather than the file's, and the next back closes
            // the activity.
            back(a);
            assertFalse(a.isFinishing());
        } finally {
            slowDisk.countDown();
        }
        loaded(a);
        assertEquals("Welcome", Host.word(a));
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void aTextWithoutParagraphsFallsBackToTheDefaultText() {
        // A lone page marker leaves no paragraph, so the six-paragraph default text loads.
        MainActivity a = launch("<<Page 1>>");
        assertEquals("Welcome", Host.word(a));
        assertEquals("Paragraph 1 of 6", Host.text(a, R.id.Para));
    }

    static void back(MainActivity a) {
        // Sends both down and up events, as a physical key press would.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
