/*
 * Exercises the Audio341926 screen inside Robolectric: list contents, the saved list and its
 * refresh, playback controls, sharing, set as ringtone, the track-info dialog and auto-play from
 * the intent. Each test opens the screen through a fresh ScreenHost in open() and closes the host
 * in close(). Background work only advances when a test calls host.services.deliver or
 * deliverUntil, so each assertion follows the deliveries it needs.
 */
package com.ixrovo.myapp;

import static com.ixrovo.myapp.ScreenHost.dialogText;
import static com.ixrovo.myapp.ScreenHost.row;
import static com.ixrovo.myapp.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class Audio341926Test {

    /**
     * Address without scheme at which host.remote serves the list that a refresh fetches.
     */
    private static final String STATIONS = "radio.example.org/341926/stations.m3u";

    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenHost host;
    private ActivityController<Audio341926> controller;
    private Audio341926 screen;

    @Before
    public void open() throws Exception {
        // A new host per test, so nothing carries over between tests.
        host = new ScreenHost();
        controller = host.open(Audio341926.class, new Intent());
        screen = controller.get();
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void opensWithTheExpandedListKeepsItSavedAndRefreshesIt() {
        assertEquals("Radio Stations", screen.getTitle().toString());
        // Row 0 is "Morning radio", a live stream, row 1 "First episode" and row 2 "Chime".
        assertEquals(3, ScreenHost.rows(screen).getAdapter().getItemCount());
        assertEquals("Morning radio", text(row(screen, 0), R.id.row_title));
        assertEquals("Chime", text(row(screen, 2), R.id.row_title));
        // Before anything plays the controls show "No track".
        assertEquals("No track", text(screen, R.id.track_title));

        // The saved list comes back on the next start; only a refresh fetches the remote list again.
        host.remote.page(STATIONS, "audio/x-mpegurl", "#EXTINF:-1,Evening radio\nhttp://radio.example.org:8000/evening\n");
        // This second screen gets the saved list, so it still shows "Morning radio" although the
        // served list has changed.
        Audio341926 again = host.open(Audio341926.class, new Intent()).get();
        assertEquals("Morning radio", text(row(again, 0), R.id.row_title));
        // Only this refresh on the first screen fetches the served list.
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        // The refresh item's action view stays expanded while loading and has collapsed once the
        // list arrives.
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        // Runs pending work until the refreshed list shows 2 rows.
        host.services.deliverUntil(() -> ScreenHost.rows(screen).getAdapter().getItemCount() == 2);
        assertEquals("Evening radio", text(row(screen, 0), R.id.row_title));
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());

        // With nothing playing, going to the current track only shows a toast.
        host.menu(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollowThePlayer() {
        host.playPauseAndPlayAgain(screen, 2, "Chime");
    }

    @Test
    public void previousAndNextGoToTheServiceOrMoveTheMarkedRow() {
        host.previousNextAndStop(screen, "First episode", "Chime");
    }

    @Test
    public void draggingTheSeekBarSeeksThisListOnly() {
        host.dragSeekBar(screen, 1);
    }

    @Test
    public void shuffleAndRepeatAreSetFromTheButtonsAndTheMenuAndShared() {
        host.repeatAndShuffle(screen);
    }

    @Test
    public void sharesWhatPlays() {
        // Plays row 1, so the share menu sends its title and URL.
        host.tap(screen, 1);
        host.menu(screen, R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to First episode http://media.example.org/341926/first.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));
        // The context menu shares its own row, "Chime", not the track that plays.
        host.contextMenu(screen, 2, 4);
        assertEquals("Listening to Chime", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsATrackAsRingtoneAfterTheSettingsAndStoragePermissions() {
        // Row 2 is the asset "Chime"; the helper checks that the settings and storage permission
        // steps come before it is set.
        host.setAsSound(screen, 2, 1, RingtoneManager.TYPE_RINGTONE);

        // Row 0 is the live stream, so a toast refuses it.
        host.contextMenu(screen, 0, 3);
        assertEquals("A live stream cannot be the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    /** Lets the lookup run until the dialog shown last has the text. */
    private void awaitDialogText(int id, String text) {
        // Checks the view exists before reading its text, since the latest dialog may still be an
        // earlier one.
        host.services.deliverUntil(() -> ShadowDialog.getLatestDialog().findViewById(id) != null
                && dialogText(id).equals(text));
    }

    @Test
    public void trackInfoShowsAStreamsStatusAndTheTagsOfAnAssetAndAFile() {
        // Track info on the stream shows the server's status; the artist row is hidden because a
        // stream has no tags.
        host.contextMenu(screen, 0, 6);
        awaitDialogText(R.id.title_text, "Morning radio\n\nMorning Show, live");
        assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                dialogText(R.id.shoutcast_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());

        // The asset is read from the list's folder: its tags reach the dialog.
        DataSource.setFileDescriptorTransform((fd, offset) -> "the asset");
        // Tags the key that the descriptor transform above gives every file-descriptor data
        // source, so the asset opened by descriptor gets the artist "Bells".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("the asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bells");
        // Closes the dialog, so the next lookup shows a fresh one.
        ScreenHost.closeTrackInfo(screen);
        host.contextMenu(screen, 2, 6);
        awaitDialogText(R.id.artist_text, "Bells");
        assertEquals("Chime", dialogText(R.id.title_text));

        // A file's title tag wins over the list's title.
        DataSource file = DataSource.toDataSource("http://media.example.org/341926/first.mp3", new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Opening");
        ScreenHost.closeTrackInfo(screen);
        host.contextMenu(screen, 1, 6);
        awaitDialogText(R.id.artist_text, "The Band");
        assertEquals("Opening", dialogText(R.id.title_text));

        // After a rotation the system shows the managed dialog again (Robolectric leaves that to the test).
        controller.recreate();
        screen = controller.get();
        // Runs the work pending after the rotation before the dialog is shown again.
        host.services.deliver();
        screen.showDialog(2);
        // The dialog belongs to the recreated screen and keeps the tags read before the rotation.
        assertEquals(controller.get(), ShadowDialog.getLatestDialog().getOwnerActivity());
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals("Opening", dialogText(R.id.title_text));
    }

    @Test
    public void aTrackAskedForByTheIntentPlaysOnceTheListIsLoaded() throws Exception {
        // Asks for row 2, which plays once delivery has loaded the list.
        Audio341926 asked = host.open(Audio341926.class, new Intent().putExtra("AutoPlayTrack", 2)).get();
        host.services.deliver();
        assertTrue(host.audio.isPlaying());
        assertEquals("Chime", text(asked, R.id.track_title));
    }
}
