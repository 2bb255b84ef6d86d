/*
 * Runs the app's first path under Robolectric as a demo, outside the tests. It starts the
 * launcher, clicks the first entry of its screen list, builds the recorded activity through
 * AppHarness and taps a row. After each step, show idles the main looper, prints the visible texts
 * depth-first and saves a PNG of the decor view. System.err is muted for the whole walk and
 * restored afterwards.
 */
package com.pelberix.soundeffects;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (not part of the test run): launches the app's launcher under Robolectric,
 * opens the first sound screen (which starts its first track) and taps its second track,
 * printing what a user sees at each step and saving screenshots to target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Robolectric reports every broadcast on System.err; only the screens are shown here.
        PrintStream err = System.err;
        // The old stream is kept in err so the finally block can put it back.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        try {
            walk();
        }
        finally {
            // Restored even when walk throws, so later output in the same JVM reaches System.err
            // again.
            System.setErr(err);
        }
    }

    private void walk() throws Exception {
        AppHarness harness = new AppHarness();
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        show("start", launcher);
        ListView list = (ListView) launcher.findViewById(R.id.screen_list);
        // With an empty screen list there is nothing to open, so the walk ends after the start
        // screenshot.
        if (list.getAdapter().getCount() == 0) {
            return;
        }
        // Robolectric records the activity this click starts instead of launching it, so the next
        // line takes that intent from the launcher's shadow.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity screen = harness.open(shadowOf(launcher).getNextStartedActivity()).get();
        show("screen", screen);
        // Rows are counted from zero, so 1 is the second track.
        harness.tapRow(screen, 1);
        show("second-track", screen);
    }

    /** Prints the activity's visible texts in layout order and saves a screenshot. */
    static void show(String name, Activity activity) throws Exception {
        // Pending main-looper work, such as posts from the tap, runs first so the texts and the
        // drawing show the settled screen.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("==== " + name + ": " + activity.getClass().getSimpleName());
        print(root);
        // At mdpi one dp is one pixel, so the @Config size gives the capture's size in pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        // The result of mkdirs is ignored; an existing directory is fine, and later runs overwrite
        // files of the same name.
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(screenshot " + png.getPath() + ")");
    }

    private static void print(View view) {
        // A view that is INVISIBLE or GONE returns here before the recursion, so its whole subtree
        // is skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            CharSequence text = ((TextView) view).getText();
            // && binds tighter than ||, so the parent is checked only when it is a View; an
            // activated row marks its texts with "  > ".
            boolean marked = view.isActivated() || view.getParent() instanceof View && ((View) view.getParent()).isActivated();
            System.out.println((marked ? "  > " : "    ") + text);
        }
        else if (view.getContentDescription() != null && view.isClickable()) {
            System.out.println("    [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
