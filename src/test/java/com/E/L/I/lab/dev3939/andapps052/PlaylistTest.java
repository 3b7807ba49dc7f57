/*
 * Tests Playlist's own logic on playlists from playlist(n): n asset tracks named trackN.ogg, with
 * matching titles. One test covers how advance and previous move the current index under each
 * repeat mode. The other covers how shuffle permutes the items while keeping the current one.
 * PlaylistManagerTest reuses playlist() for its saved file.
 */
package com.E.L.I.lab.dev3939.andapps052;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The rules the playlist screens and the player rest on: advancing with each repeat mode, and shuffling. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    static Playlist playlist(int tracks) {
        String[] files = new String[tracks], titles = new String[tracks], types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "track" + i + ".ogg";
            titles[i] = "Track " + i;
            types[i] = "asset";
        }
        // titles is passed as both the titles and the descriptions.
        return new Playlist.PlaylistExpander("Test", "Test/playlist").expand(files, titles, titles, types).build();
    }

    @Test
    public void advanceFollowsTheRepeatMode() {
        Playlist p = playlist(3);
        p.setCurrentIndex(2);
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals("OFF keeps the last track on the next button", 2, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.COMPLETED);
        // With repeat OFF, a MANUAL advance from the last index stays put. COMPLETED gives -1,
        // meaning no track is current.
        assertEquals("OFF ends after the last track", -1, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals("ONE_TRACK plays the ended track again", 1, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        // ONE_TRACK repeats only a completed track: MANUAL still moves from 1 to 2.
        assertEquals("the next button still moves on", 2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.advance(Playlist.AdvanceReason.COMPLETED);
        // From index 2 under ALL_TRACKS, COMPLETED wraps to 0, and previous from 0 then wraps to
        // 2.
        assertEquals("ALL_TRACKS wraps to the first track", 0, p.getCurrentIndex());
        p.previous();
        assertEquals("and back to the last", 2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        p.previous();
        // Under OFF, previous at index 0 stays at 0.
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffleReordersAndKeepsTheCurrentTrack() {
        // With 20 tracks, the chance that a shuffle keeps the original order is vanishingly small,
        // so the hasSameOrder assertion is effectively deterministic.
        Playlist p = playlist(20);
        Playlist same = playlist(20);
        p.setCurrentIndex(5);
        String current = p.getCurrentItem().uri;
        // hasSameOrder compares order. matches, checked at the end, must still hold after the
        // order changes.
        assertTrue(p.hasSameOrder(same));

        p.shuffle();

        assertEquals(current, p.getCurrentItem().uri);
        assertFalse("20 tracks shuffled into their own order", p.hasSameOrder(same));
        List<String> uris = new ArrayList<String>();
        for (int i = 0; i < p.size(); i++) {
            uris.add(p.getItem(i).uri);
            // Every shuffled uri must exist in the unshuffled copy.
            assertNotEquals(-1, same.indexOfUri(p.getItem(i).uri));
        }
        assertEquals("no track lost or doubled", 20, new HashSet<String>(uris).size());
        assertTrue("still the same playlist", p.matches(same));
    }
}
