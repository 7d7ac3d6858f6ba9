/*
 * Checks that SoundboardService reacts to each start action by changing its player state, its
 * current track and its foreground notification. Every action goes through send(), which starts
 * the service with an intent built from the action prefix and track index 0, then calls
 * host.deliver() before any assertion reads the service. The service under test is the instance
 * returned by host.service(), and it is given a two-track playlist before the first action. The
 * actions run in one fixed sequence, so each assertion depends on the state left by the action
 * before it.
 */
package com.ixrovo.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();

    /**
     * Only the action suffix varies between calls, and every call carries track index 0 as an
     * extra.
     */
    private void send(String action) {
        app.startService(new Intent("com.example.myapp.soundboard.action." + action, null, app, SoundboardService.class)
                .putExtra("com.ixrovo.myapp.extra.TRACK_INDEX", 0));
        host.deliver();
    }

    @Test
    public void eachActionDrivesThePlayer() {
        // Every media source the shadow player sees reports a duration of 10000 ms and no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        SoundboardService service = host.service(SoundboardService.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("board", "");
        expander.folder = "Audio341927/playlist_818603_702461_341927";
        // The arrays are parallel, so index 0 is Chime and index 1 is Bell.
        service.setPlaylist(expander.addTracks(new String[]{"chime.wav", "bell.wav"}, new String[]{"Chime", "Bell"},
                new String[]{"", ""}, new String[]{"asset", "asset"}).build());

        send("PLAY");
        assertTrue(service.isPlaying());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Chime (playing)", notification.extras.getString(Notification.EXTRA_TEXT));
        // While a track is playing, the notification's second action (index 1) carries a PAUSE
        // intent.
        assertEquals("com.example.myapp.soundboard.action.PAUSE", shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());

        // Seeking to 4000 ms and then sending PLAY again leaves the position at 0.
        service.seekTo(4000);
        send("PLAY");
        assertEquals(0, service.getPosition());
        send("PAUSE");
        assertTrue(service.isPaused());
        send("PLAY_IF_PAUSED");
        assertTrue(service.isPlaying());
        send("PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());
        send("SKIP");
        // getNowPlayingText gives the bare title, without the " (playing)" suffix that the
        // notification adds.
        assertEquals("Bell", service.getNowPlayingText());
        send("REWIND");
        assertEquals("Chime", service.getNowPlayingText());
        // The URL action carries its address as the intent data and has no track index extra.
        app.startService(new Intent("com.example.myapp.soundboard.action.URL", Uri.parse("http://media.example.org/boing.mp3"),
                app, SoundboardService.class));
        host.deliver();
        assertEquals("http://media.example.org/boing.mp3", service.getCurrentItem().url);
        assertTrue(service.isPlaying());
        send("STOP");
        assertTrue(service.isStopped());
    }
}
