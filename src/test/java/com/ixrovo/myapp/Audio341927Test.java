/*
 * Robolectric tests for the Audio341927 screen: each test opens it through a new ScreenHost and
 * closes that host afterwards, then checks its title and rows, playback controls, menus, sharing,
 * setting a sound and the track-info dialog. Several checks hand the screen, row numbers and
 * titles to shared host routines. The rest call menu handlers directly and read the latest toast,
 * started activity or dialog. Results of audio-service work are asserted only after
 * host.services.deliver or deliverUntil has run.
 */
package com.ixrovo.myapp;

import static com.ixrovo.myapp.ScreenHost.dialogText;
import static com.ixrovo.myapp.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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


@RunWith(RobolectricTestRunner.class)
public class Audio341927Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenHost host;
    private ActivityController<Audio341927> controller;
    private Audio341927 screen;

    /**
     * Opened with an empty intent, so no AutoPlayTrack extra is present, and each test starts from
     * a new host and screen.
     */
    @Before
    public void open() throws Exception {
        host = new ScreenHost();
        controller = host.open(Audio341927.class, new Intent());
        screen = controller.get();
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void opensWithItsTitleAndTracks() {
        assertEquals("Chimes and Radio", screen.getTitle().toString());
        // The other tests show the rows in this order: 0 Chime, 1 Bell, 2 Live radio, 3 Song.
        // Every row number passed to tap, contextMenu or setAsSound in this file refers to that
        // order.
        assertEquals(4, ScreenHost.rows(screen).getAdapter().getItemCount());
        assertEquals("Bell", text(ScreenHost.rows(screen).getChildAt(1), R.id.row_title));
        assertEquals("No track", text(screen, R.id.track_title));
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollowThePlayer() {
        host.playPauseAndPlayAgain(screen, 1, "Bell");
    }

    @Test
    public void previousAndNextGoToTheServiceOrMoveTheMarkedRow() {
        // Bell and Live radio are rows 1 and 2, which sit next to each other in the list.
        host.previousNextAndStop(screen, "Bell", "Live radio");
    }

    @Test
    public void draggingTheSeekBarSeeksThisListOnly() {
        host.dragSeekBar(screen, 0);
    }

    @Test
    public void shuffleAndRepeatAreSetFromTheButtonsAndTheMenuAndShared() {
        host.repeatAndShuffle(screen);
    }

    @Test
    public void aListFromItsArraysHasNoRefreshAndNoCurrentTrackToGoTo() {
        // A null refresh item means this screen's menu has no refresh entry, unlike the
        // Audio341930 and Audio372501 screens.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesWhatPlays() {
        // Row 2 is the live stream, so its shared text ends with the stream address, while row 0
        // shared through context item 4 gives only its title.
        host.tap(screen, 2);
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.share));
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Live radio http://radio.example.org:8000/", share.getStringExtra(Intent.EXTRA_TEXT));
        host.contextMenu(screen, 0, 4);
        assertEquals("Listening to Chime", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsATrackAsRingtoneAfterTheSettingsAndStoragePermissions() {
        host.setAsSound(screen, 1, 1, RingtoneManager.TYPE_RINGTONE);

        // Context item 3 on the live stream in row 2 is refused with a toast, and the message
        // names the alarm sound even in this ringtone test.
        host.contextMenu(screen, 2, 3);
        assertEquals("A live stream cannot be the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsAStreamsStatus() {
        // Context item 6 opens track info. deliverUntil runs service work until the latest dialog
        // holds the stream-status view, so the text read below is filled.
        host.contextMenu(screen, 2, 6);
        host.services.deliverUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        // The title line is the row title, then a blank line, then the title the stream reports.
        assertEquals("Live radio\n\nMorning Show, live", dialogText(R.id.title_text));
        assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                dialogText(R.id.shoutcast_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoShowsAFilesTagsAgainAfterRotation() {
        // Registers an artist for row 3's file URL, so the retriever reports it to the info
        // dialog.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://media.example.org/341927/song.mp3"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        host.contextMenu(screen, 3, 6);
        host.services.deliverUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
        assertEquals("Song", dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals("A remote song", dialogText(R.id.description_text));

        // recreate rebuilds the activity as a rotation would. The dialog shown again below must be
        // owned by the new activity and still show the artist.
        controller.recreate();
        // Robolectric keeps managed dialogs out of the saved state, so the dialog is shown again
        // as the system would after a rotation: from what the new screen restored.
        controller.get().showDialog(2);
        assertEquals(controller.get(), ShadowDialog.getLatestDialog().getOwnerActivity());
        assertEquals("The Band", dialogText(R.id.artist_text));
    }

    @Test
    public void aTrackAskedForByTheIntentPlaysAtOnce() throws Exception {
        // AutoPlayTrack 3 names row 3, Song, and one deliver is enough for playback to have
        // started.
        Audio341927 asked = host.open(Audio341927.class, new Intent().putExtra("AutoPlayTrack", 3)).get();
        host.services.deliver();
        assertTrue(host.audio.isPlaying());
        assertEquals("Song", text(asked, R.id.track_title));
    }
}
