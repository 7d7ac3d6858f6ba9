/*
 * Checks how Playlist moves between tracks and how PlaylistLoader reads a file. The tests cover
 * advance and previous under each repeat mode, that shuffling changes the play order but not where
 * items sit, and that a missing or malformed file yields no playlist. Each test builds its own
 * lists through tracks, so no test shares state with another.
 */
package com.ixrovo.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a list of count asset tracks named t0.wav, t1.wav and so on, with empty texts;
     * tracks(3) holds t0.wav to t2.wav at indices 0 to 2.
     */
    private static Playlist tracks(int count) {
        String[] files = new String[count], texts = new String[count], types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".wav";
            texts[i] = "";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("list", "").addTracks(files, texts, texts, types).build();
    }

    @Test
    public void movingOnFollowsTheRepeatMode() {
        Playlist list = tracks(3);
        list.setCurrentIndex(2);
        // In the starting repeat mode a completed last track does not move on and returns false,
        // while a manual advance from index 2 wraps to 0 and returns true.
        assertFalse(list.advance(Playlist.AdvanceCause.COMPLETED));
        assertTrue(list.advance(Playlist.AdvanceCause.MANUAL));
        assertEquals(0, list.currentIndex());
        list.previous();
        assertEquals(0, list.currentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.advance(Playlist.AdvanceCause.COMPLETED));
        assertEquals(0, list.currentIndex());

        // ALL_TRACKS wraps both ways: previous from 0 goes to 2, and a completion at 2 goes back
        // to 0.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.previous();
        assertEquals(2, list.currentIndex());
        assertTrue(list.advance(Playlist.AdvanceCause.COMPLETED));
        assertEquals(0, list.currentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceInARoundWithoutReorderingTheList() {
        Playlist list = tracks(8);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.shuffle();
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 8; i++) {
            played.add(list.currentIndex());
            list.advance(Playlist.AdvanceCause.COMPLETED);
        }
        assertEquals(8, played.size());
        // Shuffling leaves each item at its position and changes only the play order, which
        // hasSameTracks notices and isSamePlaylist ignores.
        assertEquals("t3.wav", list.getItem(3).url);
        assertFalse(list.hasSameTracks(tracks(8)));
        assertTrue(list.isSamePlaylist(tracks(8)));
    }

    @Test
    public void aMissingOrMalformedFileIsNoPlaylist() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(app, "none.json");
            throw new AssertionError("loaded a missing file");
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("{\"savedAt\": 1}".getBytes());
        }
        // A fresh loader, so hasError reflects only the load of bad.json, which is valid JSON
        // holding nothing but savedAt.
        loader = new Playlist.PlaylistLoader();
        loader.load(app, "bad.json");
        assertTrue(loader.hasError());
    }
}
