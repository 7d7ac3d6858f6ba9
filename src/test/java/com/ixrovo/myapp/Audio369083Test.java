/*
 * Robolectric tests for the Audio369083 screen, whose rows are expected as 0 Morning radio (a
 * stream), 1 First episode, 2 Chime. Each test opens it through a new ScreenHost and closes the
 * host afterwards. The tests check that the list is saved to a file and that playback state,
 * position and the info dialog carry over a recreation. They check that next, pressed while
 * another screen's list plays, moves only this list's mark. They also check which fields the
 * comment, path and genre views of the info dialog show.
 */
package com.ixrovo.myapp;

import static com.ixrovo.myapp.ScreenHost.dialogText;
import static com.ixrovo.myapp.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio369083Test {

    private ScreenHost host;
    private ActivityController<Audio369083> controller;
    private Audio369083 screen;

    @Before
    public void open() throws Exception {
        host = new ScreenHost();
        controller = host.open(Audio369083.class, new Intent());
        screen = controller.get();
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
        // The list is saved to Audio369083_playlist.json in app storage while service work is
        // delivered, so the test waits for the file to appear.
        host.services.deliverUntil(() -> RuntimeEnvironment.getApplication().getFileStreamPath("Audio369083_playlist.json").exists());
    }

    @Test
    public void aTappedTrackPlaysAndBlinksWhilePaused() {
        host.playPauseAndPlayAgain(screen, 2, "Chime");
    }

    @Test
    public void afterARotationTheControlsFollowThePlayerAndTheTrackInfoStays() {
        // Waits until the list is saved before playing, as the previous test does.
        host.services.deliverUntil(() -> RuntimeEnvironment.getApplication().getFileStreamPath("Audio369083_playlist.json").exists());
        host.tap(screen, 2);
        // Advancing the main looper by 2500 ms moves playback time, and the label shows 0:02 in
        // whole seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("0:02", text(screen, R.id.time_current));
        host.contextMenu(screen, 0, 6);
        host.services.deliverUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.comment_text) != null);

        controller.recreate();
        Audio369083 rotated = controller.get();
        host.services.deliver();
        assertEquals("Chime", text(rotated, R.id.track_title));
        // After recreation the new activity must mark row 2 and show pause while playing. It must
        // also show the player's current time, which is at least the 2000 ms reached before.
        assertTrue(ScreenHost.row(rotated, 2).findViewById(R.id.row_mark).isActivated());
        assertEquals(View.VISIBLE, rotated.findViewById(R.id.pause).getVisibility());
        // TimeFormat.format turns the player's position into the expected label, whatever the
        // position has grown to by now.
        assertEquals(TimeFormat.format(host.audio.getPosition()), text(rotated, R.id.time_current));
        assertTrue(host.audio.getPosition() >= 2000);
        // Robolectric keeps managed dialogs out of the saved state: shown again as the system would.
        rotated.showDialog(2);
        assertEquals(rotated, ShadowDialog.getLatestDialog().getOwnerActivity());
        assertEquals("Morning radio\n\nMorning Show, live", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.comment_text).startsWith("Online"));
    }

    @Test
    public void draggingTheSeekBarSeeksThisList() {
        host.dragSeekBar(screen, 2);
    }

    @Test
    public void nextWhileAnotherListPlaysMovesOnlyTheMarkedRow() {
        // Starts Audio341927 on its row 1, Bell, while this screen stays open without playing.
        host.open(Audio341927.class, new Intent().putExtra("AutoPlayTrack", 1));
        host.services.deliver();
        // Next pressed here leaves Bell playing. This list only moves its mark to its own row 1,
        // and its track title stays No track.
        host.click(screen, R.id.next);
        assertEquals("Bell", host.audio.getNowPlayingText());
        assertTrue(ScreenHost.row(screen, 1).findViewById(R.id.row_mark).isActivated());
        assertEquals("No track", text(screen, R.id.track_title));
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatus() {
        host.contextMenu(screen, 0, 6);
        host.services.deliverUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.comment_text) != null);
        assertEquals("Morning radio\n\nMorning Show, live", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.comment_text).startsWith("Online\nListeners: 12 (9 unique)"));
        // The path field shows the stream address, and the genre heading is hidden for the stream.
        assertEquals("http://radio.example.org:8000/morning", dialogText(R.id.path_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.genre_heading).getVisibility());
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() {
        DataSource file = DataSource.toDataSource("http://media.example.org/369083/first.mp3");
        // Artist and genre are registered for row 1's URL but album is not, so the album view is
        // hidden.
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
