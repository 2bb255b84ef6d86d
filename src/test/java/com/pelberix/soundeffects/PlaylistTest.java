/*
 * Checks the Playlist and AudioItem rules without any service. It covers how a type string decides
 * what a track allows, that an AudioItem survives a Parcel, how next and previous move the cursor
 * under each repeat mode and with shuffle, and how two lists compare. list builds asset tracks
 * named t0.wav, t1.wav and so on, and uses each name as the title and description too.
 */
package com.pelberix.soundeffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import com.pelberix.soundeffects.Playlist.AdvanceReason;
import com.pelberix.soundeffects.Playlist.RepeatMode;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The model rules the screens rest on: track types, the cursor with shuffle and repeat, the comparisons. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist list(String id, int size) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".wav";
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder(id, null).addTracks(files, files, files, types).build();
    }

    @Test
    public void trackTypesDecideWhatATrackAllows() {
        // parse accepts "Live" and " remote" as well as "asset", so neither case nor a leading
        // space stops it.
        AudioItem live = new AudioItem("http://127.0.0.1:1/live", "Live", null, AudioItem.Type.parse("Live"));
        AudioItem remote = new AudioItem("http://127.0.0.1:1/a.mp3", "A", null, AudioItem.Type.parse(" remote"));
        assertTrue(live.type.isLiveStream() && live.shareWithUri() && !live.isCacheable() && !live.isAsset());
        assertTrue(remote.isCacheable() && remote.shareWithUri() && !remote.type.isLiveStream());
        assertTrue(AudioItem.Type.parse("asset") == AudioItem.Type.ASSET && !AudioItem.empty().shareWithUri());

        Parcel parcel = Parcel.obtain();
        remote.year = "1999";
        remote.writeToParcel(parcel, 0);
        // Rewinding to zero makes the read start at the first byte written. year is set just
        // before, to show that it is parcelled too.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.areSame(remote, copy) && "1999".equals(copy.year) && !AudioItem.areSame(copy, null));

        Application app = RuntimeEnvironment.getApplication();
        // This is true for the Audio337622 arrays, the same ones the manager test expands.
        assertTrue(Playlist.isExpandable(app, R.array.Audio337622_track_types, R.array.Audio337622_track_files));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = list("a", 3);
        // A fresh list has its cursor before the first track, so the first next lands on index 0.
        assertTrue(playlist.next(AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps the index when a track completes, but a MANUAL next still moves on.
        assertTrue(playlist.next(AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.OFF;
        playlist.setCurrentIndex(2);
        // With repeat OFF, completing the last track returns false and leaves the index at 2. A
        // MANUAL next wraps to 0 anyway, and previous from 0 wraps back to 2.
        assertFalse(playlist.next(AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceAndPreviousGoesBack() {
        Playlist playlist = list("a", 20);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> seen = new HashSet<>();
        int before = -1;
        while (playlist.next(AdvanceReason.COMPLETED)) {
            // Stepping back and then forward must restore the track just reached, so before always
            // holds the newest index, and each completed next must bring a track not seen yet.
            assertTrue(seen.add(playlist.getCurrentIndex()));
            if (before >= 0) {
                playlist.previous();
                assertEquals(before, playlist.getCurrentIndex());
                playlist.next(AdvanceReason.MANUAL);
            }
            before = playlist.getCurrentIndex();
        }
        assertEquals(20, seen.size());
    }

    @Test
    public void comparisons() {
        Playlist a = list("a", 20);
        Playlist sameTracks = list("a", 20);
        Playlist fewerTracks = list("a", 2);
        // isSameAs compares ids only, so the two-track list with id a matches. isEquivalentTo
        // needs the same id and the same tracks.
        assertTrue(a.isSameAs(fewerTracks) && !a.isSameAs(list("b", 20)));
        assertTrue(a.isEquivalentTo(sameTracks) && !a.isEquivalentTo(fewerTracks) && !a.isEquivalentTo(list("b", 20)));
        // indexOf finds an item taken from another list with equal content, here the last of
        // twenty.
        assertEquals(19, a.indexOf(sameTracks.getItem(19)));
        assertEquals(1, a.indexOfUri("t1.wav"));
        assertTrue(a.hasSameOrder(sameTracks));
        // After a shuffle, a list still has its own order but no longer the order it was built in;
        // with twenty tracks, a shuffle that changes nothing is very unlikely.
        a.shuffle();
        assertTrue(a.hasSameOrder(a) && !a.hasSameOrder(sameTracks));
    }
}
