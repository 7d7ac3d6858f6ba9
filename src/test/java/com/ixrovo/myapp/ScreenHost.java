package com.ixrovo.myapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;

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
