package elsaro.wolf.speedreading;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import pocket.PocketServer;

/**
 * The host's part, for trying the app by hand (README: "Start"); it is not part of the test suite.
 * It delivers the intent a device would (start.action = MAIN, VIEW or SEND; start.file and
 * start.type for VIEW; start.text for SEND), optionally selects a menu item (start.menu, an id
 * name), picks an item of the list then on show (start.pick) and presses play (start.play), lets
 * the main looper run for start.seconds, prints what the reading views show each second and writes
 * a screenshot of the window to start.png. start.pocket starts the Pocket stand-in first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String action = System.getProperty("start.action", "MAIN");
        Intent intent;
        if (action.equals("VIEW")) {
            intent = new Intent(Intent.ACTION_VIEW);
            // The file path is made absolute so the file URI does not depend on the working
            // directory; the MIME type defaults to text/plain.
            intent.setDataAndType(Uri.fromFile(new File(System.getProperty("start.file")).getAbsoluteFile()),
                    System.getProperty("start.type", "text/plain"));
        } else if (action.equals("SEND")) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, System.getProperty("start.text", ""));
        } else {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        if (System.getProperty("start.pocket") != null) {
            // The Pocket stand-in, on loopback, serves the files of this folder as the articles.
            System.setProperty("speedreading.pocket.url", new PocketServer(
                    new File(System.getProperty("start.pocket")).getAbsoluteFile(), System.getProperty("user.name")).url());
        }
        MainActivity activity = Host.launch(intent);
        if (System.getProperty("start.menu") != null) {
            // getIdentifier turns the id name into a resource id and returns 0 when the name is
            // unknown.
            Host.menu(activity, activity.getResources()
                    .getIdentifier(System.getProperty("start.menu"), "id", activity.getPackageName()));
            // A web page the app opens (Pocket's authorization) is answered as a browser does.
            Intent page = null;
            // Polls once a second, for up to ten seconds, for an activity the app started after
            // the menu action.
            for (int i = 0; i < 10 && page == null; i++) {
                Host.run(1000);
                page = Shadows.shadowOf(activity).getNextStartedActivity();
            }
            if (page != null && Intent.ACTION_VIEW.equals(page.getAction())) {
                // The browsed answer is launched as a new activity, and later steps act on it
                // instead of the first one.
                activity = Host.launch(Host.browse(page));
            }
        }
        if (System.getProperty("start.pick") != null) {
            // Picks this item of the list on show (Pocket's articles).
            for (int i = 0; i < 10 && ShadowAlertDialog.getLatestAlertDialog().getListView() == null; i++) {
                Host.run(1000);
            }
            // Integer.getInteger parses start.pick as the list position to click; the following
            // three seconds let the chosen item load.
            Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Integer.getInteger("start.pick"));
            Host.run(3000);
        }
        if (Boolean.getBoolean("start.play")) {
            activity.findViewById(R.id.play).performClick();
        }
        // Prints seconds + 1 lines, from 0 s up to the final second; the default of 3 gives four
        // lines over three seconds of running.
        int seconds = Integer.getInteger("start.seconds", 3);
        for (int i = 0; i <= seconds; i++) {
            System.out.println("[" + i + "s] word: " + Host.text(activity, R.id.LeftLeft) + Host.text(activity, R.id.Left)
                    + "[" + Host.text(activity, R.id.Middle) + "]" + Host.text(activity, R.id.Right) + Host.text(activity, R.id.RightRight)
                    + " | paragraph: " + Host.text(activity, R.id.Para) + " | page: " + Host.text(activity, R.id.Page)
                    + " | time: " + Host.text(activity, R.id.time));
            // There is no run after the last line, so the looper runs exactly start.seconds
            // seconds here.
            if (i < seconds) {
                Host.run(1000);
            }
        }
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly 480 by 800 so that it fills the
        // bitmap of that size before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/start.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
