package com.pelberix.soundeffects;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** What Audio337657 does that the other screens don't, opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio337657Test {
    private final AppHarness harness = new AppHarness();

    /** The getting-track-info dialog with no track chosen says so and closes. */
    @Test
    public void trackInfoWithoutAnItemShowsItsToast() throws Exception {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.screen_list);
        int position = 0;
        while (!launcher.getString(R.string.Audio337657_activity_title).equals(list.getAdapter().getItem(position))) {
            position++;
        }
        list.performItemClick(null, position, 0);
        Activity screen = harness.open(shadowOf(launcher).getNextStartedActivity()).get();

        screen.showDialog(3);
        harness.runUntil(() -> screen.getString(R.string.unable_to_get_track_info_no_item).equals(ShadowToast.getTextOfLatestToast()));
    }
}
