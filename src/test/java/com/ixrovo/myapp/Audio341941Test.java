package com.ixrovo.myapp;

import static com.ixrovo.myapp.ScreenHost.allowWritingSettings;
import static com.ixrovo.myapp.ScreenHost.dialogText;
import static com.ixrovo.myapp.ScreenHost.row;
import static com.ixrovo.myapp.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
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

import java.time.Duration;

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
        assertEquals("Live radio", text(row(screen, 3), R.id.row_title));
        assertEquals("No track", text(screen, R.id.track_title));
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollowThePlayer() {
        host.tap(screen, 0);
        assertTrue(host.audio.isPlaying());
        assertEquals("Bell", text(screen, R.id.track_title));
        assertEquals("0:30", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        host.click(screen, R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(before != time.getVisibility());

        host.click(screen, R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void previousAndNextGoToTheServiceOrMoveTheMarkedRow() {
        host.click(screen, R.id.next);
        assertFalse(row(screen, 0).findViewById(R.id.row_mark).isActivated());
        assertTrue(row(screen, 1).findViewById(R.id.row_mark).isActivated());
        host.click(screen, R.id.play);
        assertEquals("Song", host.audio.getNowPlayingText());
        host.click(screen, R.id.next);
        assertEquals("My song", text(screen, R.id.track_title));
        host.click(screen, R.id.prev);
        assertEquals("Song", host.audio.getNowPlayingText());
        host.menu(screen, R.id.stop);
        assertTrue(host.audio.isStopped());
        assertEquals("No track", text(screen, R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeksThisListOnly() {
        SeekBar bar = screen.findViewById(R.id.seekbar);
        host.tap(screen, 0);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12000, true);
        host.services.deliver();
        assertEquals(12000, host.audio.getPosition());
        assertEquals("0:12", text(screen, R.id.time_current));
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, false);
        host.services.deliver();
        assertEquals(12000, host.audio.getPosition());
    }

    @Test
    public void shuffleAndRepeatAreSetFromTheButtonsAndTheMenu() {
        host.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        host.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        host.tap(screen, 0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        host.menu(screen, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, host.audio.getRepeatMode());

        host.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        host.menu(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
        screen.onPrepareOptionsMenu(shadowOf(screen).getOptionsMenu());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void aListFromItsArraysHasNoRefreshAndNoCurrentTrackToGoTo() {
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        host.menu(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesWhatPlaysWithTheAddressOfARemoteTrack() {
        host.tap(screen, 3);
        host.menu(screen, R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Live radio http://radio.example.org:8000/", share.getStringExtra(Intent.EXTRA_TEXT));
        host.contextMenu(screen, 1, 4);
        assertEquals("Listening to Song http://media.example.org/341941/song.mp3",
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        host.contextMenu(screen, 0, 4);
        assertEquals("Listening to Bell", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsATrackAsRingtoneAfterTheSettingsAndStoragePermissions() {
        allowWritingSettings(false);
        host.contextMenu(screen, 0, 1);
        host.ok();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowWritingSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        screen.onRequestPermissionsResult(1, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.services.deliverUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        host.contextMenu(screen, 3, 3);
        assertEquals("A live stream cannot be the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    private void showTrackInfo(int row, java.util.function.Predicate<String> titleShown) {
        host.contextMenu(screen, row, 6);
        host.services.deliverUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && titleShown.test(dialogText(R.id.title_text)));
    }

    @Test
    public void trackInfoShowsAStreamsStatusAnAssetAndAFilesTagsAndSurvivesRotation() {
        showTrackInfo(3, title -> title.endsWith("Morning Show, live"));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Online"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
        ScreenHost.closeTrackInfo(screen);

        showTrackInfo(0, "Bell"::equals);
        assertEquals("A bell, twice", dialogText(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        ScreenHost.closeTrackInfo(screen);

        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("/sdcard/Music/341941.mp3"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        showTrackInfo(2, "My song"::equals);
        assertEquals("The Band", dialogText(R.id.artist_text));

        controller.recreate();
        screen = controller.get();
        host.services.deliver();
        // Robolectric keeps managed dialogs out of the saved state, so the dialog is shown again
        // as the system would after a rotation: from what the new screen restored.
        screen.showDialog(2);
        assertEquals(controller.get(), ShadowDialog.getLatestDialog().getOwnerActivity());
        assertEquals("My song", dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
    }

    @Test
    public void aTrackAskedForByTheIntentPlaysAtOnce() {
        Audio341941 asked = host.open(Audio341941.class, new Intent().putExtra("AutoPlayTrack", 2)).get();
        host.services.deliver();
        assertTrue(host.audio.isPlaying());
        assertEquals("My song", text(asked, R.id.track_title));
    }
}
