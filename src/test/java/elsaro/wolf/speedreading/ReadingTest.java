/*
 * Checks that a plain launch plays the default text, then holds the shown word when play is
 * pressed again, using Host.run to advance the main looper by the given milliseconds.
 */
package elsaro.wolf.speedreading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    @Test
    public void plainLaunchReadsTheDefaultTextUntilPaused() {
        MainActivity activity = Host.launch(null);
        List<String> words = Arrays.asList(activity.getString(R.string.default_text).split("\\s+"));
        assertEquals(words.get(0), Host.word(activity));

        activity.findViewById(R.id.play).performClick();
        Host.run(1500);
        String shown = Host.word(activity);
        // An index above 1 shows that at least two words went past in the 1.5 seconds.
        assertTrue(shown, words.indexOf(shown) > 1);

        activity.findViewById(R.id.play).performClick();
        Host.run(1000);
        assertEquals(shown, Host.word(activity));
        assertNotEquals(words.get(0), shown);
    }
}
