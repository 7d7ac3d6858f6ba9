/*
 * Tests each screen's playlist manager service through reflection, since each manager is a
 * separate class found by its screen number. Each action is started by intent with PlaylistManager
 * extras, and the test checks both the local broadcasts that one action sent and the STATUS value
 * the manager keeps in its own shared preferences. A single player service bound in the first test
 * shows that a play request waiting on an unsaved list receives the list once it is expanded. A
 * local RemoteServer is started before each test and closed after it.
 */
package com.ixrovo.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The manager extras use their own prefix, which differs from the player's
     * com.ixrovo.myapp.extra. keys.
     */
    private static final String EXTRA = "com.ixrovo.myapp.PlaylistManager.extra.";
    private static final String[] SCREENS = {"341926", "341927", "341930", "341941", "369083", "372501"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final List<String> received = new ArrayList<>();
    private RemoteServer remote;

    @Before
    public void serveTheRemoteLists() throws Exception {
        remote = RemoteServer.ofAppHosts();
    }

    @After
    public void stopServing() {
        remote.close();
    }

    /**
     * The class name is built from the screen number, for example
     * com.ixrovo.myapp.Audio341927_PlaylistManager.
     */
    private Class<?> manager(String screen) throws ClassNotFoundException {
        return Class.forName("com.ixrovo.myapp.Audio" + screen + "_PlaylistManager");
    }

    /**
     * Calls the first declared method with a matching name and argument count as a static method
     * (null receiver); setAccessible lets it reach methods that are not public. Overloads with the
     * same argument count are not told apart.
     */
    private Object call(Class<?> type, String name, Object... args) throws Exception {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private PlaylistStatus status(String screen) {
        return PlaylistStatus.valueOf(app.getSharedPreferences(
                "com.ixrovo.myapp.Audio" + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", "UNKNOWN"));
    }

    /** Starts an action of a screen's manager and returns the broadcasts it sent, without prefix. */
    private List<String> run(String screen, String action, Intent extras) throws Exception {
        // Each screen's manager uses its own prefix for actions and broadcasts, so one receiver
        // serves only one screen.
        String prefix = "com.ixrovo.myapp.Audio" + screen + ".PlaylistManager.";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        received.clear();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction().substring(prefix.length() + "broadcast.".length()));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        @SuppressWarnings("unchecked")
        Class<? extends Service> type = (Class<? extends Service>) manager(screen);
        app.startService(new Intent(prefix + "action." + action, null, app, type).putExtras(extras));
        host.deliver();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return new ArrayList<>(received);
    }

    /**
     * A LOAD request for the screen's own file, where maxAge is the oldest saved list, in
     * milliseconds, that still counts as fresh.
     */
    private Intent load(String screen, long maxAge) {
        return new Intent().putExtra(EXTRA + "FILENAME", "Audio" + screen + "_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Playlist current(Class<?> type) throws Exception {
        // The Audio369083 manager names its accessor getLoadedPlaylist; every other manager uses
        // getCurrentPlaylist.
        return (Playlist) call(type, type.getSimpleName().startsWith("Audio369083") ? "getLoadedPlaylist" : "getCurrentPlaylist");
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsItsList() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService player = host.bindable(AudioService.class);
        for (String screen : SCREENS) {
            Class<?> type = manager(screen);
            String file = "Audio" + screen + "_playlist.json";

            // 86,400,000 ms is one day, but the file does not exist yet, so the load fails with
            // NOT_FOUND.
            assertEquals(screen, List.of("PLAYLIST_NOT_LOADED"), run(screen, "LOAD", load(screen, 86400000L)));
            assertEquals(PlaylistStatus.NOT_FOUND, status(screen));
            // The player waits for the list, which is not saved yet.
            app.startService(new Intent(player.getPlayAction(), null, app, AudioService.class)
                    .putExtra("com.ixrovo.myapp.extra.PLAYLIST_ID", "Audio" + screen)
                    .putExtra("com.ixrovo.myapp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0,
                            (Intent) call(type, "createLoadIntent", app, file), PendingIntent.FLAG_IMMUTABLE)));
            // The play request has to wait, because its load intent still finds no saved list.
            host.deliver();

            Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander("Audio" + screen, "");
            placeholder.folder = "Audio" + screen + "/playlist_818603_702461_" + screen;
            call(type, screen.equals("369083") ? "setLoadedPlaylist" : "setCurrentPlaylist", placeholder.build());
            Intent expand = new Intent()
                    .putExtra(EXTRA + "FILES_RES_ID", res(screen, "files"))
                    .putExtra(EXTRA + "TITLES_RES_ID", res(screen, "titles"))
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res(screen, "descriptions"))
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", res(screen, "types"))
                    .putExtra(EXTRA + "FILENAME", file)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            assertEquals(screen, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(screen, "EXPAND", expand));
            assertEquals(PlaylistStatus.SAVED, status(screen));
            Playlist expanded = current(type);
            assertEquals(screen, placeholder.folder, expanded.folder);
            // The waiting player ends up holding the very instance the manager expanded, not a
            // copy.
            assertTrue(screen, player.getPlaylist() == expanded && player.getPlaylist().size() > 0);

            assertEquals(screen, List.of("PLAYLIST_LOADED"), run(screen, "LOAD", load(screen, 86400000L)));
            assertEquals(PlaylistStatus.FRESH, status(screen));
            Playlist loaded = current(type);
            // A load creates a new Playlist instance that is equal in content to the one expanded
            // before it.
            assertTrue(screen, loaded != expanded && loaded.isEqualTo(expanded));
            assertEquals(expanded.folder, loaded.folder);

            Thread.sleep(5);
            // After the 5 ms sleep, a saved list is older than the 1 ms limit, so it is reported
            // STALE and not loaded.
            assertEquals(screen, List.of("PLAYLIST_NOT_LOADED"), run(screen, "LOAD", load(screen, 1)));
            assertEquals(PlaylistStatus.STALE, status(screen));

            assertEquals(screen, List.of("PLAYLIST_SAVED"), run(screen, "SAVE", new Intent().putExtra(EXTRA + "FILENAME", file)));
            // A SAVE with no FILENAME sends ERROR and leaves the status at ERROR_SAVING.
            assertEquals(List.of("ERROR"), run(screen, "SAVE", new Intent()));
            assertEquals(PlaylistStatus.ERROR_SAVING, status(screen));

            try (OutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
                // A truncated JSON file that cannot be parsed should make the next load report
                // ERROR_LOADING.
                out.write("{\"savedAt\":".getBytes());
            }
            assertEquals(screen, List.of("PLAYLIST_NOT_LOADED"), run(screen, "LOAD", load(screen, 86400000L)));
            assertEquals(screen, PlaylistStatus.ERROR_LOADING, status(screen));
        }
    }

    private int res(String screen, String name) {
        // Looks up arrays such as Audio341926_track_files by name; getIdentifier returns 0 when no
        // such array exists.
        return app.getResources().getIdentifier("Audio" + screen + "_track_" + name, "array", app.getPackageName());
    }

    @Test
    public void aRemoteListExpandsIntoItsTracks() throws Exception {
        Class<?> type = manager("341926");
        call(type, "setCurrentPlaylist", new Playlist.PlaylistExpander("Audio341926", "").build());
        run("341926", "EXPAND", new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", res("341926", "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", res("341926", "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res("341926", "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", res("341926", "types")));
        Playlist expanded = current(type);
        // The remote list expands into three tracks: a live one, a downloadable URL and an asset.
        assertEquals(3, expanded.size());
        assertEquals("Morning radio", expanded.getItem(0).title);
        assertTrue(expanded.getItem(0).type.isLive());
        assertEquals("http://media.example.org/341926/first.mp3", expanded.getItem(1).url);
        assertTrue(expanded.getItem(1).isDownloadable());
        assertTrue(expanded.getItem(2).isAsset());

        remote.close();
        // A new RemoteServer made without ofAppHosts replaces the first one, and the same
        // expansion now ends in ERROR with status ERROR_EXPANDING.
        remote = new RemoteServer();
        assertEquals(List.of("ERROR"), run("341926", "EXPAND", new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", res("341926", "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", res("341926", "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res("341926", "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", res("341926", "types"))));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status("341926"));
    }

    @Test
    public void cancelEndsTheManagersQueuedWork() throws Exception {
        for (String screen : SCREENS) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) manager(screen);
            String prefix = "com.ixrovo.myapp.Audio" + screen + ".PlaylistManager.action.";
            Service service = host.service(type);
            // CANCEL and then LOAD are queued with start ids 1 and 2 before anything is delivered,
            // so the load is expected to end as CANCELLED_LOADING rather than run.
            service.onStartCommand(new Intent(prefix + "CANCEL", null, app, type), 0, 1);
            service.onStartCommand(new Intent(prefix + "LOAD", null, app, type).putExtras(load(screen, 0)), 0, 2);
            host.deliver();
            assertEquals(screen, PlaylistStatus.CANCELLED_LOADING, status(screen));
        }
    }
}
