/*
 * Checks the list rules of Playlist on a four-track list built by fourTracks and on a list
 * expanded from a .pls file. The first two tests use fourTracks, which sets the builder's fields
 * after withTracks and before build. The third serves the .pls from TestHttpServer and builds from
 * its URL, so the test needs that server's port to be free.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules of a screen's list (a user's moves, shuffle, expansion of a .pls). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist fourTracks(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).withTracks(
                new String[]{"a.mp3", "b.mp3", "c.mp3", "d.mp3"}, new String[]{"A", "B", "C", "D"},
                new String[]{"", "", "", ""}, new String[]{"asset", "asset", "asset", "asset"});
        // The builder's path, repeat mode and shuffle mode are set as fields after withTracks and
        // before build(), so the built list takes them.
        builder.path = "Audio449029/playlist";
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        return builder.build();
    }

    /** A track's end per repeat mode is AudioServiceTest's; a user's moves ignore the mode. */
    @Test
    public void manualMoves_ignoreTheRepeatModeAndWrap() {
        Playlist off = fourTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // Starting on the last index, so a manual step forward under OFF has to wrap to index 0
        // instead of ending the list.
        off.setCurrentIndex(3);
        assertTrue(off.advance(Playlist.TrackAdvance.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        // From index 0 a step back wraps to the last index, 3.
        off.moveToPrevious();
        assertEquals(3, off.getCurrentIndex());

        Playlist one = fourTracks(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        one.setCurrentIndex(1);
        // Under ONE_TRACK a manual step still goes from 1 to 2 instead of staying on track 1.
        one.advance(Playlist.TrackAdvance.MANUAL);
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void shuffle_visitsEveryTrackOnceAndKeepsTheRows() {
        Playlist list = fourTracks(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
        List<AudioItem> before = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            before.add(list.getTrack(i));
        }
        // Four AUTOMATIC advances under ALL_TRACKS must land on four different indices, so a
        // shuffled order visits each track once.
        list.shuffle();
        Set<Integer> visited = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            list.advance(Playlist.TrackAdvance.AUTOMATIC);
            visited.add(list.getCurrentIndex());
        }
        assertEquals(4, visited.size());
        // Shuffling changes only the order of play: getTrack(i) and indexOfUri still see the rows
        // in their built order, so c.mp3 stays at 2.
        for (int i = 0; i < 4; i++) {
            assertTrue(AudioItem.areSame(before.get(i), list.getTrack(i)));
        }
        assertEquals(2, list.indexOfUri("c.mp3"));
    }

    @Test
    public void build_expandsAPls() throws Exception {
        // Entry 1 has Length -1, which is expected as a stream; entry 2 has a relative File and no
        // Title.
        String pls = "[playlist]\nFile1=http://media.example.test:18089/radio/live\nTitle1=Live\nLength1=-1\n"
                + "File2=surah.mp3\nLength2=200\nNumberOfEntries=2\n";
        try (TestHttpServer server = new TestHttpServer().serve("/lists/x.pls", "audio/x-scpls", pls)) {
            Playlist list = new Playlist.PlaylistBuilder("id", "t").withTracks(
                    new String[]{TestHttpServer.BASE + "/lists/x.pls"}, new String[]{"X"}, new String[]{"d"},
                    new String[]{"remote"}).build();
            // The one remote .pls track becomes the list's two entries.
            assertEquals(2, list.getTrackCount());
            assertTrue(list.getTrack(0).type.isStream());
            assertEquals("Live", list.getTrack(0).title);
            // The relative name is resolved against the .pls URL, BASE/lists/x.pls, which gives
            // BASE/lists/surah.mp3.
            assertEquals(TestHttpServer.BASE + "/lists/surah.mp3", list.getTrack(1).uri);
            // With no Title2, the title falls back to the file name.
            assertEquals("surah.mp3", list.getTrack(1).title);
            assertFalse(list.getTrack(1).type.isStream());
        }
    }
}
