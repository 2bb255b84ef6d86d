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

/** What Audio337635 does that the other screens do not, opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio337635Test {
    @Test
    public void progressDialogWithNoPendingTrackClosesWithAnErrorToast() throws Exception {
        AppHarness harness = new AppHarness();
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.screen_list);
        int position = 0;
        while (!launcher.getString(R.string.Audio337635_activity_title).equals(list.getAdapter().getItem(position))) {
            position++;
        }
        list.performItemClick(null, position, 0);
        Activity screen = harness.open(shadowOf(launcher).getNextStartedActivity()).get();

        // The progress dialog (3) comes up with no track to fetch, as after a restore that lost it.
        screen.showDialog(3);
        harness.run();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }
}
