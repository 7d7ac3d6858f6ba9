/*
 * Robolectric tests for the Audio341941 screen, whose rows are expected as 0 Bell, 1 Song, 2 My
 * song, 3 Live radio. Each test opens the screen through a new ScreenHost and closes the host
 * afterwards. The tests run the shared host routines with these rows and check menus, sharing and
 * setting a ringtone. They also check the track-info dialog for a stream, an asset and a local
 * file, including after the activity is recreated.
 */
package com.ixrovo.myapp;

import static com.ixrovo.myapp.ScreenHost.dialogText;
import static com.ixrovo.myapp.ScreenHost.row;
import static com.ixrovo.myapp.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;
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
public class Audio341941Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenHost host;
    private ActivityController<Audio341941> controller;
    private Audio341941 screen;

    @Before
    public void open() throws Exception {
        host = new ScreenHost();
        controller = host.open(Audio341941.class, new Intent());
        screen = controller.get();
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void opensWithItsTitleAndTracks() {
        assertEquals("Songs", screen.getTitle().toString());
        assertEquals(4, ScreenHost.rows(screen).getAdapter().getItemCount());
        // row fetches a row's view by position. Index 3 is the live stream that the share and
        // sound tests use.
        assertEquals("Live radio", text(row(screen, 3), R.id.row_title));
        assertEquals("No track", text(screen, R.id.track_title));
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollowThePlayer() {
        host.playPauseAndPlayAgain(screen, 0, "Bell");
    }

    @Test
    public void previousAndNextGoToTheServiceOrMoveTheMarkedRow() {
        // Song and My song are rows 1 and 2.
        host.previousNextAndStop(screen, "Song", "My song");
    }

    @Test
    public void draggingTheSeekBarSeeksThisListOnly() {
        host.dragSeekBar(screen, 0);
    }

    @Test
    public void shuffleAndRepeatAreSetFromTheButtonsAndTheMenu() {
        host.repeatAndShuffle(screen);
    }

    @Test
    public void aListFromItsArraysHasNoRefreshAndNoCurrentTrackToGoTo() {
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        // No row was tapped, so nothing is current.
        host.menu(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesWhatPlaysWithTheAddressOfARemoteTrack() {
        host.tap(screen, 3);
        host.menu(screen, R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Both remote rows, the stream and Song, have their address after the title. Bell in row 0
        // is shared by title alone.
        assertEquals("Listening to Live radio http://radio.example.org:8000/", share.getStringExtra(Intent.EXTRA_TEXT));
        host.contextMenu(screen, 1, 4);
        assertEquals("Listening to Song http://media.example.org/341941/song.mp3",
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        host.contextMenu(screen, 0, 4);
        assertEquals("Listening to Bell", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsATrackAsRingtoneAfterTheSettingsAndStoragePermissions() {
        // Row 0, Bell, is set as the ringtone, while row 3, the stream, is refused with a toast.
        host.setAsSound(screen, 0, 1, RingtoneManager.TYPE_RINGTONE);

        host.contextMenu(screen, 3, 3);
        assertEquals("A live stream cannot be the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens a row's info through context item 6, then delivers service work until the latest
     * dialog is a showing AlertDialog whose title passes titleShown. A predicate is used because a
     * stream's title ends with what the stream reports rather than matching exactly.
     */
    private void showTrackInfo(int row, java.util.function.Predicate<String> titleShown) {
        host.contextMenu(screen, row, 6);
        host.services.deliverUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && titleShown.test(dialogText(R.id.title_text)));
    }

    @Test
    public void trackInfoShowsAStreamsStatusAnAssetAndAFilesTagsAndSurvivesRotation() {
        showTrackInfo(3, title -> title.endsWith("Morning Show, live"));
        // The status text starts with the online state and gives listeners as a total and a unique
        // count.
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Online"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
        // Each info dialog is closed before the next row's info is asked for.
        ScreenHost.closeTrackInfo(screen);

        showTrackInfo(0, "Bell"::equals);
        assertEquals("A bell, twice", dialogText(R.id.description_text));
        // An asset's info keeps the stream-status view hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        ScreenHost.closeTrackInfo(screen);

        // Keyed by My song's local path, so row 2's info shows this artist.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("/sdcard/Music/341941.mp3"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        showTrackInfo(2, "My song"::equals);
        assertEquals("The Band", dialogText(R.id.artist_text));

        controller.recreate();
        screen = controller.get();
        // deliver runs the recreated screen's pending service work before the dialog is shown
        // again from the restored state.
        host.services.deliver();
        // Robolectric keeps managed dialogs out of the saved state, so the dialog is shown again
        // as the system would after a rotation: from what the new screen restored.
        screen.showDialog(2);
        assertEquals(controller.get(), ShadowDialog.getLatestDialog().getOwnerActivity());
        // Title and artist both come back, so the new screen keeps track of which row's info was
        // shown.
        assertEquals("My song", dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
    }

    @Test
    public void aTrackAskedForByTheIntentPlaysAtOnce() {
        // AutoPlayTrack 2 names My song.
        Audio341941 asked = host.open(Audio341941.class, new Intent().putExtra("AutoPlayTrack", 2)).get();
        host.services.deliver();
        assertTrue(host.audio.isPlaying());
        assertEquals("My song", text(asked, R.id.track_title));
    }
}
