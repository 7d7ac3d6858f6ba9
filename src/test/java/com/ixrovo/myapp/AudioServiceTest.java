/*
 * Tests the playback service: the play, pause, next, previous and stop actions, seeking, what
 * happens at the end of a track under each repeat mode, live streams, failing sources, loading a
 * playlist through its manager, and audio focus. Each test binds a fresh service, builds a
 * playlist from the Audio341927 resource arrays, and compares the exact sequence of local
 * broadcasts that an action causes, each reduced to a short string by the receiver.
 */
package com.ixrovo.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String EXTRA = "com.ixrovo.myapp.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /** The broadcasts, as "ACTION" or "STATE_CHANGED:state", "POSITION_CHANGED:ms", "NOW_PLAYING_TEXT_CHANGED:text". */
    private final List<String> sent = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void startTheService() {
        // Every fake media source reports a 10,000 ms duration and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.ixrovo.myapp.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Removes the shared broadcast prefix, so only the bare action name such as
                // STATE_CHANGED is kept.
                String action = intent.getAction().substring("com.ixrovo.myapp.broadcast.".length());
                String state = intent.getStringExtra(EXTRA + "STATE");
                String text = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                // The checks run in a fixed order: a STATE extra wins, then NOW_PLAYING_TEXT, then
                // SEEK_POSITION. An empty text is still non-null, which gives entries such as
                // "NOW_PLAYING_TEXT_CHANGED:".
                sent.add(state != null ? action + ":" + state
                        : text != null ? action + ":" + text
                        : intent.hasExtra(EXTRA + "SEEK_POSITION") ? action + ":" + intent.getIntExtra(EXTRA + "SEEK_POSITION", 0)
                        : action);
            }
        }, filter);
        service = host.bindable(AudioService.class);
        // The folder is set before build so that the built playlist carries it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("com.ixrovo.myapp.Audio341927", "");
        expander.folder = "Audio341927/playlist_818603_702461_341927";
        playlist = expander.withResources(app, R.array.Audio341927_track_files, R.array.Audio341927_track_titles,
                R.array.Audio341927_track_descriptions, R.array.Audio341927_track_types).build();
    }

    /**
     * Tests pass -1 as the index when they do not choose a track; only play actions pass a real
     * index.
     */
    private void send(String action, int index) {
        app.startService(new Intent(action, null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index));
        host.deliver();
    }

    /**
     * Clears the log first, so the returned copy holds only what the action and the delivery after
     * it produced.
     */
    private List<String> sentSince(Runnable action) {
        sent.clear();
        action.run();
        host.deliver();
        return new ArrayList<>(sent);
    }

    @Test
    public void playsPausesSkipsSeeksAndStopsWithItsBroadcasts() {
        service.setPlaylist(playlist);
        assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED:Chime", "TRACK_CHANGED", "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"),
                sentSince(() -> send(service.getPlayAction(), 0)));
        assertTrue(service.isPlaying());
        assertEquals(10000, service.getDuration());
        // The foreground notification is expected to carry 4 actions while a track plays.
        assertEquals(4, shadowOf(service).getLastForegroundNotification().actions.length);

        assertEquals(List.of("STATE_CHANGED:Paused"), sentSince(() -> send(service.getPauseAction(), -1)));
        assertEquals(List.of("STATE_CHANGED:Playing"), sentSince(() -> send(service.getPlayAction(), 0)));

        sentSince(() -> send(service.getNextAction(), -1));
        assertEquals("Bell", service.getNowPlayingText());
        assertEquals(1, playlist.currentIndex());
        assertTrue(service.isPlaying());

        assertEquals(List.of("POSITION_CHANGED:3000"), sentSince(() -> service.seekTo(3000)));
        assertEquals(3000, service.getPosition());

        sentSince(() -> send(service.getPrevAction(), -1));
        assertEquals("Chime", service.getCurrentItem().title);

        assertEquals(List.of("STATE_CHANGED:Stopped", "NOW_PLAYING_TEXT_CHANGED:"), sentSince(() -> send(service.getStopAction(), -1)));
        // A stopped player reports -1 as its position.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFinishedTrackFollowsTheRepeatMode() {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 3);
        // 10,001 ms is one past the 10,000 ms duration, so the track completes. Under ONE_TRACK
        // the player restarts index 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10001));
        assertTrue(service.isPlaying());
        assertEquals(3, playlist.currentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10001));
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 3);
        // Under ALL_TRACKS, finishing index 3 wraps round to index 0, which shows that 3 is the
        // last track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10001));
        assertEquals(0, playlist.currentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aLiveStreamCannotSeekAndAFailedTrackReportsAnError() {
        service.setPlaylist(playlist);
        // Track 2 is a live stream: its duration is -1, and a seek sends no broadcast at all.
        send(service.getPlayAction(), 2);
        assertTrue(service.isStreaming());
        assertEquals(-1, service.getDuration());
        assertEquals(List.of(), sentSince(() -> service.seekTo(1000)));

        // Makes preparing track 3 throw, so stepping from track 2 to track 3 fails. The test
        // expects ERROR as the last broadcast, with the player stopped.
        ShadowMediaPlayer.addException(org.robolectric.shadows.util.DataSource.toDataSource(playlist.getUri(3)),
                new java.io.IOException("unreachable"));
        List<String> sent = sentSince(() -> send(service.getNextAction(), -1));
        assertEquals("ERROR", sent.get(sent.size() - 1));
        assertTrue(service.isStopped());
    }

    @Test
    public void aListThatIsNotHereIsLoadedByItsManagerThenPlayed() throws Exception {
        // Writes the playlist to a file that the manager's load intent can read back.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio341927_playlist.json");
        PendingIntent load = PendingIntent.getService(app, 1,
                Audio341927_PlaylistManager.createLoadIntent(app, "Audio341927_playlist.json"), PendingIntent.FLAG_IMMUTABLE);
        // The service is given only the playlist id and the PendingIntent that loads it, and the
        // test waits until playback begins on track 1, titled Bell.
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", playlist.id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", load));
        host.deliverUntil(() -> service.isPlaying());
        assertTrue(service.getPlaylist().isSamePlaylist(playlist));
        assertEquals("Bell", service.getNowPlayingText());
    }

    @Test
    public void aLostFocusPausesAndItsReturnResumes() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        // A transient loss pauses, and the next gain resumes play. After a permanent loss, a gain
        // leaves the player paused.
        service.focusHandler.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.focusHandler.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        service.focusHandler.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        service.focusHandler.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }
}
