package com.ixrovo.myapp;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;

/**
 * What an audio screen runs on here, in place of a device: its services run for real
 * (ServiceHost), the app's remote hosts answer from loopback (RemoteServer) with the lists and
 * stream status pages under src/test/resources/remote/, and every track that the player opens
 * reports a length of TRACK_MILLIS. Shared by the start and the screens' tests.
 */
public final class ScreenHost implements AutoCloseable {

    public static final int TRACK_MILLIS = 30000;

    public final ServiceHost services = new ServiceHost();
    public final RemoteServer remote;
    public final AudioService audio;

    public ScreenHost() throws IOException {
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

    @Override
    public void close() {
        remote.close();
    }
}
