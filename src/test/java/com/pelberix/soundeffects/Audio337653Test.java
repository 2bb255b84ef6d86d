package com.pelberix.soundeffects;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** What Audio337653 does beyond the screen test: its track-info helper for a missing item. */
@RunWith(RobolectricTestRunner.class)
public class Audio337653Test {
    /** The progress dialog shown with no item waiting for info closes with the error toast (Audio337653TrackInfoErrorRunnable). */
    @Test
    public void trackInfoWithNoItemShowsTheErrorToast() throws Exception {
        AppHarness harness = new AppHarness();
        Activity screen = Audio337630Test.openFromLauncher(harness, R.string.Audio337653_activity_title);
        screen.showDialog(3);
        harness.run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
