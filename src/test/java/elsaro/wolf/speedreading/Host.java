/*
 * Plays the device around MainActivity in Robolectric tests. start posts a battery broadcast and
 * builds the activity from the given intent or a launcher intent. It then runs the clock until a
 * word shows. run is that clock: it advances the main looper in 50 ms steps with short real sleeps
 * between them, and every helper that taps something calls it afterwards. word and text read the
 * shown word back, and browse turns a VIEW intent into the intent a browser's redirect would
 * deliver.
 */
package elsaro.wolf.speedreading;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * What a device does for the app in tests: it holds the sticky battery broadcast, delivers the
 * launch intent, gives the main looper and the background tasks time to run, selects menu items,
 * and answers a web page the app opens as a browser does.
 */
public final class Host {

    private Host() {
    }

    /**
     * Drops the controller, so the activity can't be paused or stopped through it afterwards.
     */
    public static MainActivity launch(Intent intent) {
        return start(intent).get();
    }

    /** Launches as launch does, and hands back the controller that drives the activity's life. */
    public static ActivityController<MainActivity> start(Intent intent) {
        // Sticky, so a receiver registered during setup gets it at once; plugged 0 says no charger
        // is connected.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Loads queue behind any background task still running; wait until a word is on show.
        for (int i = 0; i < 50 && (i < 3 || word(controller.get()).isEmpty()); i++) {
            // At least three rounds run even when a word shows early, and at most 50, so about
            // five simulated seconds pass before it gives up with no word.
            run(100);
        }
        return controller;
    }

    /** Runs the main looper for the given time, in steps that give background tasks real time. */
    public static void run(long millis) {
        // Steps of 50 ms: 120 gives t = 0, 50, 100, so three steps and 150 ms; any value from 1 to
        // 50 runs one step, and zero runs none.
        for (long t = 0; t < millis; t += 50) {
            try {
                // Real time for background threads, which idleFor alone does not move.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Selects an item of the activity's options menu, as a tap on it does. */
    public static void menu(Activity activity, int id) {
        activity.onOptionsItemSelected(Shadows.shadowOf(activity).getOptionsMenu().findItem(id));
        run(100);
    }

    public static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A missing view, or one that isn't a TextView, counts as empty.
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    /** The word on show: the part before the focus letter, the focus letter, the part after it. */
    public static String word(Activity activity) {
        return (text(activity, R.id.Left) + text(activity, R.id.Middle) + text(activity, R.id.Right)).trim();
    }

    /**
     * What a browser does with a web page the app opens (a VIEW intent): it fetches the page and
     * follows its redirect back into the app; returns the intent that redirect delivers.
     */
    public static Intent browse(Intent view) throws IOException {
        if (view == null || !Intent.ACTION_VIEW.equals(view.getAction())) {
            throw new IllegalStateException("No web page was opened: " + view);
        }
        HttpURLConnection page = (HttpURLConnection) new URL(view.getDataString()).openConnection();
        // Off, so the redirect response and its Location header come back instead of the target
        // page.
        page.setInstanceFollowRedirects(false);
        page.getResponseCode();
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Fails when no activity's intent filter takes the redirect, rather than returning an
        // intent nothing would open.
        if (RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(redirect, 0) == null) {
            throw new IllegalStateException("No activity answers the redirect " + redirect.getData());
        }
        return redirect;
    }
}
