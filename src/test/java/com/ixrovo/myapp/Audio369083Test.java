package com.ixrovo.myapp;

import static com.ixrovo.myapp.ScreenHost.dialogText;
import static com.ixrovo.myapp.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio369083Test {

    private ScreenHost host;
    private Audio369083 screen;

    @Before
    public void open() throws Exception {
        host = new ScreenHost();
        screen = host.open(Audio369083.class, new Intent()).get();
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void opensWithItsExpandedListAndSavesIt() {
        assertEquals("Radio Tracks", screen.getTitle().toString());
        assertEquals(3, ScreenHost.rows(screen).getAdapter().getItemCount());
        assertEquals("Morning radio", text(ScreenHost.rows(screen).getChildAt(0), R.id.row_title));
        host.services.deliverUntil(() -> RuntimeEnvironment.getApplication().getFileStreamPath("Audio369083_playlist.json").exists());
    }

    @Test
    public void aTappedTrackPlaysAndBlinksWhilePaused() {
        host.tap(screen, 2);
        assertTrue(host.audio.isPlaying());
        assertEquals("Chime", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        host.click(screen, R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatus() {
        host.contextMenu(screen, 0, 6);
        host.services.deliverUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.comment_text) != null);
        assertEquals("Morning radio\n\nMorning Show, live", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.comment_text).startsWith("Online\nListeners: 12 (9 unique)"));
        assertEquals("http://radio.example.org:8000/morning", dialogText(R.id.path_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.genre_heading).getVisibility());
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() {
        DataSource file = DataSource.toDataSource("http://media.example.org/369083/first.mp3");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        host.contextMenu(screen, 1, 6);
        host.services.deliverUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.genre_text) != null);
        assertEquals("First episode", dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals("Jazz", dialogText(R.id.genre_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
        assertEquals("http://media.example.org/369083/first.mp3", dialogText(R.id.path_text));
    }
}
