package com.ixrovo.myapp;

import static com.ixrovo.myapp.ScreenHost.allowWritingSettings;
import static com.ixrovo.myapp.ScreenHost.dialogText;
import static com.ixrovo.myapp.ScreenHost.row;
import static com.ixrovo.myapp.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.view.Menu;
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
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class Audio341926Test {

    private static final String STATIONS = "radio.example.org/341926/stations.m3u";

    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenHost host;
    private ActivityController<Audio341926> controller;
    private Audio341926 screen;

    @Before
    public void open() throws Exception {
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
        assertEquals(3, ScreenHost.rows(screen).getAdapter().getItemCount());
        assertEquals("Morning radio", text(row(screen, 0), R.id.row_title));
        assertEquals("Chime", text(row(screen, 2), R.id.row_title));
        assertEquals("No track", text(screen, R.id.track_title));

        // The saved list comes back on the next start; only a refresh fetches the remote list again.
        host.remote.page(STATIONS, "audio/x-mpegurl", "#EXTINF:-1,Evening radio\nhttp://radio.example.org:8000/evening\n");
        Audio341926 again = host.open(Audio341926.class, new Intent()).get();
        assertEquals("Morning radio", text(row(again, 0), R.id.row_title));
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        host.services.deliverUntil(() -> ScreenHost.rows(screen).getAdapter().getItemCount() == 2);
        assertEquals("Evening radio", text(row(screen, 0), R.id.row_title));
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());

        host.menu(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollowThePlayer() {
        host.tap(screen, 2);
        assertTrue(host.audio.isPlaying());
        assertEquals("Chime", text(screen, R.id.track_title));
        assertEquals("0:30", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        host.click(screen, R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(before != time.getVisibility());

        host.click(screen, R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void previousAndNextGoToTheServiceOrMoveTheMarkedRow() {
        host.click(screen, R.id.next);
        assertFalse(ScreenHost.rows(screen).getChildAt(0).findViewById(R.id.row_mark).isActivated());
        assertTrue(ScreenHost.rows(screen).getChildAt(1).findViewById(R.id.row_mark).isActivated());
        host.click(screen, R.id.play);
        assertEquals("First episode", host.audio.getNowPlayingText());
        host.click(screen, R.id.next);
        assertEquals("Chime", text(screen, R.id.track_title));
        host.click(screen, R.id.prev);
        assertEquals("First episode", host.audio.getNowPlayingText());
        assertTrue(screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.stop)));
        host.services.deliver();
        assertTrue(host.audio.isStopped());
        assertEquals("No track", text(screen, R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeksThisListOnly() {
        SeekBar bar = screen.findViewById(R.id.seekbar);
        host.tap(screen, 1);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12000, true);
        host.services.deliver();
        assertEquals(12000, host.audio.getPosition());
        assertEquals("0:12", text(screen, R.id.time_current));
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, false);
        host.services.deliver();
        assertEquals(12000, host.audio.getPosition());
    }

    @Test
    public void shuffleAndRepeatAreSetFromTheButtonsAndTheMenuAndShared() {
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
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        host.menu(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
        assertEquals("SEQUENTIAL", screen.getSharedPreferences("com.ixrovo.myapp.AudioActivity", 0).getString("PLAYLIST_MODE", ""));
    }

    @Test
    public void sharesWhatPlays() {
        host.tap(screen, 1);
        host.menu(screen, R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to First episode http://media.example.org/341926/first.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));
        host.contextMenu(screen, 2, 4);
        assertEquals("Listening to Chime", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsATrackAsRingtoneAfterTheSettingsAndStoragePermissions() {
        allowWritingSettings(false);
        host.contextMenu(screen, 2, 1);
        host.ok();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowWritingSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        screen.onRequestPermissionsResult(1, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        host.services.deliverUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        host.contextMenu(screen, 0, 3);
        assertEquals("A live stream cannot be the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    /** Lets the lookup run until the dialog shown last has the text. */
    private void awaitDialogText(int id, String text) {
        host.services.deliverUntil(() -> ShadowDialog.getLatestDialog().findViewById(id) != null
                && dialogText(id).equals(text));
    }

    @Test
    public void trackInfoShowsAStreamsStatusAndTheTagsOfAnAssetAndAFile() {
        host.contextMenu(screen, 0, 6);
        awaitDialogText(R.id.title_text, "Morning radio\n\nMorning Show, live");
        assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                dialogText(R.id.shoutcast_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());

        // The asset is read from the list's folder: its tags reach the dialog.
        DataSource.setFileDescriptorTransform((fd, offset) -> "the asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("the asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bells");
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
        host.services.deliver();
        screen.showDialog(2);
        assertEquals(controller.get(), ShadowDialog.getLatestDialog().getOwnerActivity());
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals("Opening", dialogText(R.id.title_text));
    }

    @Test
    public void aTrackAskedForByTheIntentPlaysOnceTheListIsLoaded() throws Exception {
        Audio341926 asked = host.open(Audio341926.class, new Intent().putExtra("AutoPlayTrack", 2)).get();
        host.services.deliver();
        assertTrue(host.audio.isPlaying());
        assertEquals("Chime", text(asked, R.id.track_title));
    }
}
