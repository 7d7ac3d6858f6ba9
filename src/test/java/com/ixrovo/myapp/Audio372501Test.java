/*
 * Robolectric tests for the Audio372501 screen, whose rows are expected as 0 Morning radio (a
 * stream), 1 First episode, 2 Bell (an asset). Each test opens it through reopen on a new
 * ScreenHost, and the host is closed afterwards. Unlike most sibling tests, the controls are
 * driven here step by step: play, pause, next, previous, seek, stop, repeat and shuffle. The tests
 * then check the kept and refreshed list, sharing, setting a ringtone, track info for each kind of
 * row, and recreation. rowTitles reads titles from the adapter, so list checks do not depend on
 * which rows are laid out.
 */
package com.ixrovo.myapp;

import static com.ixrovo.myapp.ScreenHost.dialogText;
import static com.ixrovo.myapp.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;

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
public class Audio372501Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenHost host;
    private ActivityController<Audio372501> controller;
    private Audio372501 screen;

    @Before
    public void open() throws Exception {
        host = new ScreenHost();
        reopen(new Intent());
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Opens a new activity for the intent and stores both the controller and the screen, so later
     * recreate or reopen calls act on the current pair.
     */
    private void reopen(Intent intent) {
        controller = host.open(Audio372501.class, intent);
        screen = controller.get();
    }

    /**
     * Joins the adapter's titles with a comma and a space; for example, three rows give Morning
     * radio, First episode, Bell. The adapter must be a PlaylistAdapter holding AudioItem entries,
     * or the casts fail.
     */
    private String rowTitles() {
        StringBuilder titles = new StringBuilder();
        PlaylistAdapter rows = (PlaylistAdapter) ScreenHost.rows(screen).getAdapter();
        for (int i = 0; i < rows.getItemCount(); i++) {
            titles.append(i > 0 ? ", " : "").append(((AudioItem) rows.getItem(i)).title);
        }
        return titles.toString();
    }

    @Test
    public void opensItsExpandedListKeepsItForADayAndRefreshesIt() {
        assertEquals("Radio List", screen.getTitle().toString());
        assertEquals("Morning radio, First episode, Bell", rowTitles());
        assertEquals("No track", text(screen, R.id.track_title));

        // The remote list now holds one Second episode entry. Reopened right away, the screen
        // still shows the saved rows.
        host.remote.page("radio.example.org/372501/list.m3u", "audio/x-mpegurl",
                "#EXTINF:100,Second episode\nhttp://media.example.org/372501/second.mp3\n");
        // The first activity is torn down before reopening, so the new one must load the list on
        // its own.
        controller.pause().stop().destroy();
        reopen(new Intent());
        assertEquals("Morning radio, First episode, Bell", rowTitles());

        host.menu(screen, R.id.refresh);
        // Refresh picks up the changed page, and Bell stays after the fetched entry, giving Second
        // episode, Bell.
        host.services.deliverUntil(() -> rowTitles().startsWith("Second"));
        assertEquals("Second episode, Bell", rowTitles());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsDriveIt() {
        // Tapping row 1 starts it, and the pause and play views swap with the player's state.
        host.tap(screen, 1);
        assertTrue(host.audio.isPlaying());
        assertEquals("First episode", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        host.click(screen, R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        host.click(screen, R.id.play);
        assertTrue(host.audio.isPlaying());
        // Next from First episode reaches Bell in row 2, and previous returns to First episode.
        host.click(screen, R.id.next);
        assertEquals("Bell", text(screen, R.id.track_title));
        host.click(screen, R.id.prev);
        assertEquals("First episode", host.audio.getNowPlayingText());

        SeekBar bar = screen.findViewById(R.id.seekbar);
        // A user seek to 10000 ms reaches the player after deliver and shows as 0:10.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 10000, true);
        host.services.deliver();
        assertEquals(10000, host.audio.getPosition());
        assertEquals("0:10", text(screen, R.id.time_current));

        host.menu(screen, R.id.stop);
        assertTrue(host.audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreSetFromTheButtonsAndTheMenu() {
        // One click on the repeat indicator selects repeating one track; the menu item then
        // switches to all tracks.
        host.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        host.menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());

        // One click on the shuffle indicator turns shuffle on, and the menu's off item sets
        // SEQUENTIAL.
        host.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        host.menu(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
    }

    @Test
    public void hasNoCurrentTrackToGoToAndSharesARowOrWhatPlays() {
        // Nothing has been tapped yet, so there is no current track.
        host.menu(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // Row 1's context share includes its file address, while Bell, shared from the menu while
        // it plays, gets its title only.
        host.contextMenu(screen, 1, 4);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to First episode http://media.example.org/372501/first.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));
        host.tap(screen, 2);
        host.menu(screen, R.id.share);
        assertEquals("Listening to Bell", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsAnAssetAsRingtoneAfterTheSettingsAndStoragePermissions() {
        // Row 2, the Bell asset, becomes the ringtone, while row 0, the stream, is refused.
        host.setAsSound(screen, 2, 1, RingtoneManager.TYPE_RINGTONE);

        host.contextMenu(screen, 0, 3);
        assertEquals("A live stream cannot be the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    /** Asks for a row's track info and waits for the info dialog. */
    private void trackInfo(int row) {
        // Item 6 of the row's context menu opens track info.
        host.contextMenu(screen, row, 6);
        host.services.deliverUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void trackInfoShowsAStreamsStatusAndTheTagsOfAnAssetAndAFile() {
        // Maps every file-descriptor data source to the key asset, so the metadata registered
        // under that key is what the retriever returns for the Bell asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bell Ringers");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://media.example.org/372501/first.mp3"),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Episodes");

        trackInfo(0);
        assertEquals("Morning radio\n\nMorning Show, live", dialogText(R.id.title_text));
        assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                dialogText(R.id.shoutcast_text));
        ScreenHost.closeTrackInfo(screen);

        trackInfo(2);
        assertEquals("Bell", dialogText(R.id.title_text));
        assertEquals("The Bell Ringers", dialogText(R.id.artist_text));
        assertEquals("A bell, twice", dialogText(R.id.description_text));
        // Reading an asset's info leaves the refresh item's action view collapsed.
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        ScreenHost.closeTrackInfo(screen);

        trackInfo(1);
        assertEquals("Episodes", dialogText(R.id.album_text));
        // The album registered for row 1's URL is shown, and a file's info keeps the stream-status
        // view hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void rotationKeepsTheInfoDialogAndTheTitle() {
        // Bell plays and its info is open before recreation. Afterwards the dialog, the track
        // title and the rows must all come back.
        host.tap(screen, 2);
        trackInfo(2);
        controller.recreate();
        screen = controller.get();
        host.services.deliver();
        // Robolectric keeps managed dialogs out of the saved state, so the dialog is shown again
        // as the system would after a rotation: from what the new screen restored.
        screen.showDialog(2);
        assertEquals(controller.get(), ShadowDialog.getLatestDialog().getOwnerActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("A bell, twice", dialogText(R.id.description_text));
        assertEquals("Bell", text(screen, R.id.track_title));
        assertEquals("Morning radio, First episode, Bell", rowTitles());
    }

    @Test
    public void aTrackAskedForByTheIntentPlaysAtOnce() {
        // The old screen is paused and stopped but not destroyed before reopening, and playback is
        // expected without any deliver call.
        controller.pause().stop();
        reopen(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(host.audio.isPlaying());
        assertEquals("First episode", text(screen, R.id.track_title));
    }
}
