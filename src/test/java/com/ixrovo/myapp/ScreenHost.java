package com.ixrovo.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

/**
 * What an audio screen runs on here, in place of a device: its services run for real
 * (ServiceHost), its shared storage is mounted, the app's remote hosts answer from loopback (RemoteServer) with the lists and
 * stream status pages under src/test/resources/remote/, and every track that the player opens
 * reports a length of TRACK_MILLIS. Shared by the start and the screens' tests.
 */
public final class ScreenHost implements AutoCloseable {

    public static final int TRACK_MILLIS = 30000;

    public final ServiceHost services = new ServiceHost();
    public final RemoteServer remote;
    public final AudioService audio;

    public ScreenHost() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        remote = RemoteServer.ofAppHosts();
        audio = services.bindable(AudioService.class);
    }

    /** Opens a screen and waits until its playlist is on it. */
    public <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        services.deliverUntil(() -> rows(controller.get()).getAdapter() != null
                && rows(controller.get()).getAdapter().getItemCount() > 0);
        return controller;
    }

    public static RecyclerView rows(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** Clicks a view of the screen and lets what it starts run. */
    public void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        services.deliver();
    }

    /** A row of the screen's list, scrolled into view. */
    public static View row(Activity screen, int position) {
        rows(screen).scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return rows(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps a row of the screen's list. */
    public void tap(Activity screen, int row) {
        row(screen, row).performClick();
        services.deliver();
    }

    /** Picks an item of the screen's options menu. */
    public void menu(Activity screen, int id) {
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(id));
        services.deliver();
    }

    /** Presses the positive button of the dialog shown last. */
    public void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        services.deliver();
    }

    /**
     * Closes the track info dialog. Robolectric prepares a managed dialog only when it creates it,
     * the system on every show: removing it lets the next show be prepared as on a device.
     */
    public static void closeTrackInfo(Activity screen) {
        ShadowDialog.getLatestDialog().dismiss();
        screen.removeDialog(2);
    }

    /**
     * Taps a row, pauses and plays again through the controls, checking at each step what the
     * user sees: the title and length, the play or pause button, the time blinking while paused.
     */
    public void playPauseAndPlayAgain(Activity screen, int row, String title) {
        tap(screen, row);
        assertTrue(audio.isPlaying());
        assertEquals(title, text(screen, R.id.track_title));
        assertEquals(TimeFormat.format(TRACK_MILLIS), text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(screen, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(before != time.getVisibility());

        click(screen, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    /**
     * Next moves the marked row while nothing plays; once playing, next and previous go to the
     * player (second and third are the titles of rows 1 and 2), and Stop from the menu stops it.
     */
    public void previousNextAndStop(Activity screen, String second, String third) {
        click(screen, R.id.next);
        assertFalse(row(screen, 0).findViewById(R.id.row_mark).isActivated());
        assertTrue(row(screen, 1).findViewById(R.id.row_mark).isActivated());
        click(screen, R.id.play);
        assertEquals(second, audio.getNowPlayingText());
        click(screen, R.id.next);
        assertEquals(third, text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals(second, audio.getNowPlayingText());
        assertTrue(screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.stop)));
        services.deliver();
        assertTrue(audio.isStopped());
        assertEquals("No track", text(screen, R.id.track_title));
    }

    /**
     * The repeat button cycles with its toasts and the menu turns repeat off; the shuffle button and
     * the menu set the shuffle mode, which the menu shows checked and all screens share.
     */
    public void repeatAndShuffle(Activity screen) {
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        tap(screen, 0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        menu(screen, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());

        SharedPreferences shared = screen.getSharedPreferences("com.ixrovo.myapp.AudioActivity", 0);
        Menu options = shadowOf(screen).getOptionsMenu();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        ColorFilter on = shuffle.getColorFilter();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals("SHUFFLE", shared.getString("PLAYLIST_MODE", ""));
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        menu(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        assertEquals("SEQUENTIAL", shared.getString("PLAYLIST_MODE", ""));
        assertNotEquals(on, shuffle.getColorFilter());
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
    }

    /** Plays a row and drags the seek bar: the user's drag seeks this list, a set progress does not. */
    public void dragSeekBar(Activity screen, int row) {
        SeekBar bar = screen.findViewById(R.id.seekbar);
        tap(screen, row);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12000, true);
        services.deliver();
        assertEquals(12000, audio.getPosition());
        assertEquals("0:12", text(screen, R.id.time_current));
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, false);
        services.deliver();
        assertEquals(12000, audio.getPosition());
    }

    /**
     * Sets a row's track as a sound from its context menu (group 1, 2 or 3, the screen's request
     * code too) through the write-settings screen and the storage permission, until the system's
     * default sound of the type is set.
     */
    public <T extends Activity & PlaylistAdapter.ContextMenuListener> void setAsSound(T screen, int row, int group,
                                                                                     int ringtoneType) {
        Application app = RuntimeEnvironment.getApplication();
        allowWritingSettings(false);
        contextMenu(screen, row, group);
        ok();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.ixrovo.myapp", settings.getDataString());

        allowWritingSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(group, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        screen.onRequestPermissionsResult(group, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        services.deliverUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, ringtoneType) != null);
    }

    /** Grants or takes back the app's right to write the system settings. */
    public static void allowWritingSettings(boolean allowed) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Picks the entry of a row's context menu that the screen offers in the given group. */
    public <T extends Activity & PlaylistAdapter.ContextMenuListener> void contextMenu(T screen, int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                services.deliver();
                return;
            }
        }
        throw new AssertionError("no entry in group " + group);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** A text of the dialog shown last. */
    public static String dialogText(int id) {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
    }

    @Override
    public void close() {
        remote.close();
    }
}
