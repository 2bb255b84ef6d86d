package com.pelberix.soundeffects;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** What Audio337630 does beyond the screen test: its track-info helper for a missing item. */
@RunWith(RobolectricTestRunner.class)
public class Audio337630Test {
    /** Opens the launcher and taps the title of the named screen. */
    static Activity openFromLauncher(AppHarness harness, int title) throws Exception {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.screen_list);
        int position = 0;
        while (!launcher.getString(title).equals(list.getAdapter().getItem(position))) {
            position++;
        }
        list.performItemClick(null, position, 0);
        return harness.open(shadowOf(launcher).getNextStartedActivity()).get();
    }

    /** The progress dialog shown with no item waiting for info closes with the error toast ($19). */
    @Test
    public void trackInfoWithNoItemShowsTheErrorToast() throws Exception {
        AppHarness harness = new AppHarness();
        Activity screen = openFromLauncher(harness, R.string.Audio337630_activity_title);
        screen.showDialog(3);
        harness.run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
