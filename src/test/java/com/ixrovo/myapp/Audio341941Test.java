package com.ixrovo.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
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

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.services.deliver();
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(id));
        host.services.deliver();
    }

    /** A row, scrolled into view: three of the four fit on the test screen. */
    private View row(int position) {
        ScreenHost.rows(screen).scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return ScreenHost.rows(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int position) {
        row(position).performClick();
        host.services.deliver();
    }

    /** Picks the entry of a row's context menu that the screen offers in the given group. */
    private void contextMenu(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                host.services.deliver();
                return;
            }
        }
        throw new AssertionError("no entry in group " + group);
    }

    @Test
    public void opensWithItsTitleAndTracks() {
        assertEquals("Songs", screen.getTitle().toString());
        assertEquals(4, ScreenHost.rows(screen).getAdapter().getItemCount());
        assertEquals("Live radio", text(row(3), R.id.row_title));
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollowThePlayer() {
        tap(0);
        assertTrue(host.audio.isPlaying());
        assertEquals("Bell", text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(before != time.getVisibility());

        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void previousAndNextGoToTheServiceOrMoveTheMarkedRow() {
        click(R.id.next);
        assertFalse(row(0).findViewById(R.id.row_mark).isActivated());
        assertTrue(row(1).findViewById(R.id.row_mark).isActivated());
        click(R.id.play);
        assertEquals("Song", host.audio.getNowPlayingText());
        click(R.id.next);
        assertEquals("My song", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Song", host.audio.getNowPlayingText());
        menu(R.id.stop);
        assertTrue(host.audio.isStopped());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeksThisListOnly() {
        SeekBar bar = screen.findViewById(R.id.seekbar);
        tap(0);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12000, true);
        host.services.deliver();
        assertEquals(12000, host.audio.getPosition());
        assertEquals("0:12", text(R.id.time_current));
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, false);
        host.services.deliver();
        assertEquals(12000, host.audio.getPosition());
    }

    @Test
    public void shuffleAndRepeatAreSetFromTheButtonsAndTheMenu() {
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        tap(0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, host.audio.getRepeatMode());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
        screen.onPrepareOptionsMenu(shadowOf(screen).getOptionsMenu());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void aListFromItsArraysHasNoRefreshAndNoCurrentTrackToGoTo() {
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesWhatPlaysWithTheAddressOfARemoteTrack() {
        tap(3);
        menu(R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Live radio http://radio.example.org:8000/", share.getStringExtra(Intent.EXTRA_TEXT));
        contextMenu(1, 4);
        assertEquals("Listening to Song http://media.example.org/341941/song.mp3",
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        contextMenu(0, 4);
        assertEquals("Listening to Bell", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Settings.System.canWrite follows the app's WRITE_SETTINGS app-op. */
    private void allowWritingSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void setsATrackAsRingtoneAfterTheSettingsAndStoragePermissions() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWritingSettings(false);
        contextMenu(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowWritingSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        screen.onRequestPermissionsResult(1, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.services.deliverUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        contextMenu(3, 3);
        assertEquals("A live stream cannot be the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    private String dialogText(int id) {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
    }

    private void showTrackInfo(int row, java.util.function.Predicate<String> titleShown) {
        contextMenu(row, 6);
        host.services.deliverUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && titleShown.test(dialogText(R.id.title_text)));
    }

    /** OK, then the dialog is dropped: Robolectric prepares a managed dialog only when it creates it. */
    private void closeTrackInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.removeDialog(2);
    }

    @Test
    public void trackInfoShowsAStreamsStatusAnAssetAndAFilesTagsAndSurvivesRotation() {
        showTrackInfo(3, title -> title.endsWith("Morning Show, live"));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Online"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
        closeTrackInfo();

        showTrackInfo(0, "Bell"::equals);
        assertEquals("A bell, twice", dialogText(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        closeTrackInfo();

        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("/sdcard/Music/341941.mp3"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        showTrackInfo(2, "My song"::equals);
        assertEquals("The Band", dialogText(R.id.artist_text));

        controller.recreate();
        screen = controller.get();
        host.services.deliver();
        assertEquals("My song", dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
    }

    @Test
    public void aTrackAskedForByTheIntentPlaysAtOnce() {
        Audio341941 asked = host.open(Audio341941.class, new Intent().putExtra("AutoPlayTrack", 2)).get();
        host.services.deliver();
        assertTrue(host.audio.isPlaying());
        assertEquals("My song", text(asked.getWindow().getDecorView(), R.id.track_title));
    }
}
