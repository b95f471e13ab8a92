/*
 * Checks the playlist's movement rules on a three-track list built from resource arrays. The
 * advance and previous helpers set a start index, make one move and read the index back, so each
 * assertion is a single from-to step on a reused playlist. The other tests cover shuffling,
 * out-of-range indexes and URIs, and expanding list entries into live stations. Expansion fetches
 * from a RadioServer on its fixed local port, so that server is started first and stopped in a
 * finally block to free the port for later runs.
 */
package com.melnetra.baltimore98rockapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The rules the playlist jobs rest on: moving at the ends, shuffling, indexes, feeds. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The Robolectric application supplies both the builder's context and the resource arrays.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Stream, remote file, bundled tone. */
    private Playlist three(Playlist.RepeatMode mode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.key = "Audio119719/playlist";
        builder.repeatMode = mode;
        // The four arrays are read in parallel by index and give three tracks, 0 to 2, so index 2
        // is the last track in the end-of-list checks.
        return builder.fromResources(context, R.array.Audio119719_track_files, R.array.Audio119719_track_titles,
                R.array.Audio119719_track_descriptions, R.array.Audio119719_track_types).build();
    }

    /**
     * Setting the index first makes each call independent of earlier moves on the same playlist;
     * the result is the index after exactly one move.
     */
    private static int advance(Playlist p, int from, Playlist.AdvanceReason reason) {
        p.setCurrentIndex(from);
        p.advance(reason);
        return p.getCurrentIndex();
    }

    private static int previous(Playlist p, int from) {
        p.setCurrentIndex(from);
        p.previous();
        return p.getCurrentIndex();
    }

    @Test
    public void eachRepeatModeAtTheEnds() {
        Playlist off = three(Playlist.RepeatMode.OFF);
        // With OFF, neither an automatic nor a manual move wraps at the last track (2 stays 2),
        // and previous at the first track stays at 0.
        assertEquals(2, advance(off, 2, Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, advance(off, 2, Playlist.AdvanceReason.MANUAL));
        assertEquals(0, previous(off, 0));
        assertEquals(1, advance(off, 0, Playlist.AdvanceReason.AUTOMATIC));

        Playlist all = three(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, both kinds of move wrap from 2 to 0, and previous wraps from 0 back to
        // 2.
        assertEquals(0, advance(all, 2, Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, advance(all, 2, Playlist.AdvanceReason.MANUAL));
        assertEquals(2, previous(all, 0));

        Playlist one = three(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, an automatic move replays the current track (1 stays 1), while a manual
        // one still goes on to 2; previous at 0 does not wrap.
        assertEquals(1, advance(one, 1, Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, advance(one, 1, Playlist.AdvanceReason.MANUAL));
        assertEquals(0, previous(one, 0));
    }

    @Test
    public void shuffleReordersButKeepsTheCurrentTrackCurrent() {
        Playlist p = three(Playlist.RepeatMode.OFF);
        // A second, untouched build keeps the original order to compare against.
        Playlist before = three(Playlist.RepeatMode.OFF);
        p.setCurrentIndex(2);
        AudioItem current = p.getCurrentItem();
        p.shuffle();
        // The current item is the same object after the shuffle, so the current index now follows
        // it to its new position.
        assertSame(current, p.getCurrentItem());
        Set<String> uris = new HashSet<>();
        for (int i = 0; i < p.size(); i++) {
            uris.add(p.getUri(i));
        }
        // Three distinct URIs show that no track was dropped or doubled by the shuffle.
        assertEquals(3, uris.size());
        // The test requires a changed order, yet the two lists still count as the same playlist;
        // isEqualTo reports this reordered copy as different.
        assertFalse(p.hasSameOrder(before));
        assertTrue(p.isSamePlaylist(before));
        assertFalse(p.isEqualTo(before));
    }

    @Test
    public void invalidIndexesGiveNothing() {
        Playlist p = three(Playlist.RepeatMode.OFF);
        assertNull(p.getItem(-1));
        assertNull(p.getItem(3));
        assertNull(p.getUri(3));
        // An out-of-range index is not clamped: it leaves -1, meaning no current track.
        p.setCurrentIndex(5);
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
        // Even with the current index at -1, isCurrentIndex(-1) is false.
        assertFalse(p.isCurrentIndex(-1));
        // With no current track, moving either way starts at the first.
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        // A URI that is not in the list gives -1 rather than an exception.
        assertEquals(-1, p.indexOfUri("http://127.0.0.1:8098/none"));
    }

    /**
     * The same key is passed twice. build() returns null when a feed could not be fetched, which
     * the last assertion of the feed test relies on.
     */
    private Playlist expand(int files, int titles, int descriptions, int types) {
        Resources r = context.getResources();
        return new Playlist.PlaylistExpander("Audio119715/playlist", "Audio119715/playlist")
                .expand(r.getStringArray(files), r.getStringArray(titles), r.getStringArray(descriptions), r.getStringArray(types))
                .build();
    }

    @Test
    public void plsAndM3uListsBecomeLiveStreamsAndAFeedThatFailsFailsTheExpansion() throws Exception {
        // Only the 119715 arrays hold an entry that needs expanding; the plain three-track arrays
        // do not.
        assertTrue(Playlist.isExpandable(context, R.array.Audio119715_track_types, R.array.Audio119715_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio119719_track_types, R.array.Audio119719_track_files));
        // The constructor retries for up to about a minute until the fixed port is free.
        RadioServer server = new RadioServer();
        try {
            Playlist pls = expand(R.array.Audio119715_track_files, R.array.Audio119715_track_titles,
                    R.array.Audio119715_track_descriptions, R.array.Audio119715_track_types);
            // Four tracks, with the station at index 3: the .pls file's single File1 entry comes
            // last, takes its title from Title1 and is a live source.
            assertEquals(4, pls.size());
            assertEquals("http://127.0.0.1:8098/one", pls.getUri(3));
            assertEquals("Station one", pls.getItem(3).title);
            assertTrue(pls.getItem(3).source.isLive());
            Playlist m3u = expand(R.array.Audio119723_track_files, R.array.Audio119723_track_titles,
                    R.array.Audio119723_track_descriptions, R.array.Audio119723_track_types);
            // For the .m3u list, the title comes from the text after the comma on the #EXTINF
            // line.
            assertEquals("http://127.0.0.1:8098/two", m3u.getUri(3));
            assertEquals("Station two", m3u.getItem(3).title);
            // With 404 the server sends no body, and the whole expansion gives null rather than a
            // partial playlist.
            server.status = 404;
            assertNull(expand(R.array.Audio119715_track_files, R.array.Audio119715_track_titles,
                    R.array.Audio119715_track_descriptions, R.array.Audio119715_track_types));
        } finally {
            // Stopping in finally frees port 8098 even when an assertion fails.
            server.stop();
        }
    }
}
