package com.pelberix.soundeffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** What Audio337637 does beyond the common screen cases (SoundScreenTest). */
@RunWith(RobolectricTestRunner.class)
public class Audio337637Test {
    @Test
    public void trackInfoWithNoTrackChosenClosesWithItsToast() throws Exception {
        AppHarness harness = new AppHarness();
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.screen_list);
        String title = launcher.getString(R.string.Audio337637_activity_title);
        int position = 0;
        while (!title.equals(list.getAdapter().getItem(position))) {
            position++;
        }
        list.performItemClick(null, position, 0);
        Activity screen = harness.open(shadowOf(launcher).getNextStartedActivity()).get();

        // The track-info progress dialog prepared with no track chosen has nothing to fetch.
        screen.showDialog(3);
        harness.run();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }
}
