/*
 * Shows one playlist of audio tracks in a list with play, pause, previous, next, shuffle and
 * repeat controls, a seek bar, a track info dialog and per-track context actions. Playback runs in
 * AudioService, which onStart binds and onStop unbinds; playerConnection either adopts the
 * service's playlist object when it is the same list or hands the service this one. The playlist
 * is loaded, expanded and saved by Audio372501_PlaylistManager through intents, and its results
 * come back as local broadcasts that PlaylistManagerReceiver turns into a new list, merged with
 * the service's current track and state. AudioServiceReceiver keeps the seek bar, times, title and
 * buttons in step with player broadcasts, but only while the service holds this playlist. Shuffle
 * and repeat modes live in SharedPreferences and are pushed to both the local and the service
 * playlist whenever they change.
 */
package com.ixrovo.myapp;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio372501 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * True from the moment showTrackInfo's posted runnable opens the info dialog until its OK
     * button or a cancel clears it. It is saved with the instance state, and onCreate uses it to
     * pass a zero max age to the playlist load while the dialog is up.
     */
    boolean showingTrackInfo;

    private static boolean enabledFlag = true;

    /**
     * One shared checker for every instance; isParentReachable asks it whether the "material"
     * theme is enabled.
     */
    private static ThemeChecker themeChecker = new ThemeChecker();

    /**
     * Background pass that reconciles the cache record of every playlist row with the files on
     * disk and, when the player is bound, with the player's state. It returns a Boolean telling
     * onPostExecute whether any record changed, so the list is only redrawn when a row's indicator
     * may differ. The task reads the activity's playlist and both services without locking, and
     * onStop cancels it, which the loop checks on every row.
     */
    final class CacheSyncTask extends AsyncTask<Object,Object,Object> {
        /**
         * doInBackground and onPostExecute dereference this without a null check, so it must be
         * assigned before execute is called.
         */
        Audio372501 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true as soon as any stored flag or cache state is written, which is what
            // later triggers the adapter refresh.
            boolean fileChanged;
            Playlist playlist = activity.playlist;
            // Without a playlist or a connected cache service there is nothing to check, and the
            // task returns false so the list is left alone.
            if ((playlist != null) && (activity.audioCacheService != null)) {
                // This flag is read once per pass, so a network change partway through the loop
                // only takes effect on the next pass.
                boolean queueEnabled = NetworkState.isNetworkAvailable();
                // With the player bound, row states also follow playback; the else branch further
                // down only reconciles file presence.
                if (activity.audioService != null) {
                    fileChanged = false;
                    // playingCurrent is true when the service holds this same playlist. In the
                    // other case the item compared against is AudioItem.empty(), and every status
                    // change tied to playback below also requires playingCurrent.
                    final boolean playingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // itemCount is read once before the loop, and the loop stops early on
                    // cancellation so a stopped activity does not keep writing cache records.
                    for (int index = 0; (index < itemCount) && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            boolean isPlaying = item.matches(serviceItem);
                            String fromUri = item.url;
                            // Only URLs the cache service reports as downloaded have a record to
                            // reconcile; other rows go straight to the playback check.
                            if (activity.audioCacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // A record marked as stored whose file is missing is downgraded
                                // to not stored.
                                if (cacheItem.stored) {
                                    boolean isCached = isFileCached(activity, cacheItem.path);
                                    if (!isCached) {
                                        activity.audioCacheService.setStored(fromUri, false);
                                        fileChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = isFileCached(activity, cacheItem.path);
                                    if (isCached) {
                                        activity.audioCacheService.setStored(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    fileChanged = true;
                                }
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // Queued downloads are started only when the network was up at the
                                // start of the pass, and never for live streams or items that are
                                // not downloadable.
                                if (queueEnabled && (cacheStatus == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                }
                                else if ((cacheStatus == CacheItem.CacheState.PLAYING)
                                        || (cacheStatus == CacheItem.CacheState.STREAMING)) {
                                    if (!playingCurrent || !isPlaying) {
                                        activity.audioCacheService.setStatus(fromUri,CacheItem.CacheState.STOPPED);
                                        fileChanged = true;
                                    }
                                }
                            }
                            // The service's current row takes its state from the player: STREAMING
                            // or PLAYING while playing, depending on isStreaming, and PAUSED when
                            // paused. A player in any other state leaves the record as it is. This
                            // runs for downloaded and not downloaded rows alike.
                            if (playingCurrent && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState status;
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setStatus(fromUri,status);
                                    fileChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri,CacheItem.CacheState.PAUSED);
                                    fileChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No player bound: only the stored flag and the DOWNLOADED state are checked
                    // against the files, with the same rules as the branch above.
                    fileChanged = false;
                    int itemCount = activity.playlist.size();
                    for (int index = 0; (index < itemCount) && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String fromUri = item.url;
                            if (activity.audioCacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.stored) {
                                    boolean isCached = isFileCached(activity, cacheItem.path);
                                    if (!isCached) {
                                        activity.audioCacheService.setStored(fromUri, false);
                                        fileChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = isFileCached(activity, cacheItem.path);
                                    if (isCached) {
                                        activity.audioCacheService.setStored(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    fileChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else {
                fileChanged = false;
            }
            // The result is boxed because the task's generic result type is Object; onPostExecute
            // casts it back.
            return new Boolean(fileChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needUpdate = (Boolean)result;
            // A cancelled task never touches the views, and an unchanged pass skips the redraw.
            // The result is never null because every path of doInBackground returns a Boolean.
            if (!isCancelled() && needUpdate && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered with the local broadcast manager in onStart for five player actions and
     * unregistered in onStop. Every broadcast is dropped unless the bound service holds this
     * playlist, so playback started from another list does not move this screen's seek bar, title
     * or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String currentAction = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.ixrovo.myapp.broadcast.STATE_CHANGED".equals(currentAction)) {
                String stateString = intent.getStringExtra("com.ixrovo.myapp.extra.STATE");
                intent.getIntExtra("com.ixrovo.myapp.extra.PLAYER_TYPE",0);
                // valueOf throws if the state extra is missing or is not the name of a PlayerState
                // constant.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        // The seek bar is looked up again here because onStop clears the cached
                        // reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is blanked unless it already shows the no-track text, so a
                        // stopped player leaves either an empty title or that text, never a stale
                        // track name.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Preparing shows the pause button and resets progress to zero before the
                        // new track reports a duration.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackUi reloads duration, position and times from the service
                        // and, while playing, schedules progressUpdater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and makes the current time blink; every
                        // other state calls stopBlink to end it.
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                }
                // Every state change redraws the list so the row indicators follow the player;
                // recyclerView is set in onCreate and used here without a null check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixrovo.myapp.broadcast.POSITION_CHANGED".equals(currentAction)) {
                // Position updates are applied only when the seek bar reference is cached; the
                // same value sets the progress and, formatted by TimeFormat, the current time
                // text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixrovo.myapp.extra.SEEK_POSITION",0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormat.format(position);
                    setCurrentTimeText(timeText);
                }
            }
            else if ("com.ixrovo.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(currentAction)) {
                String text = intent.getStringExtra("com.ixrovo.myapp.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no-track string. With the player
                // stopped, any other text is replaced by an empty title unless the title already
                // shows the no-track string, matching the Stopped case above.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlayerState.Stopped) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.ixrovo.myapp.broadcast.TRACK_CHANGED".equals(currentAction)) {
                // nothing to do
            }
            else if ("com.ixrovo.myapp.broadcast.ERROR".equals(currentAction)) {
                // A player error is shown in place of the track title; a broadcast without a
                // message changes nothing.
                String status = intent.getStringExtra("com.ixrovo.myapp.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String currentAction = intent.getAction();
            if (!"com.ixrovo.myapp.SetRingtoneService.RINGTONE_SET".equals(currentAction)) {
                "com.ixrovo.myapp.SetRingtoneService.ERROR".equals(currentAction);
            }
        }
    }

    /**
     * Handles the results of load, expand, save and error broadcasts from
     * Audio372501_PlaylistManager. The new playlist does not travel in the intent: it is read from
     * the manager's static getCurrentPlaylist, which the manager side must have set before
     * broadcasting.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String currentAction = intent.getAction();
            if ("com.ixrovo.myapp.Audio372501.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(currentAction)) {
                Playlist newPlaylist;
                boolean resetService;
                // resetService decides whether the service is given the new list. It is true when
                // the service's list is this same playlist or the service has none, and false when
                // no service is bound. For example, a service playing another screen's list keeps
                // it untouched.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        resetService = servicePlaylist.isSamePlaylist(playlist);
                    }
                    else {
                        resetService = true;
                    }
                }
                else {
                    resetService = false;
                }
                // The saved modes are read before the swap and applied to the new list, so the
                // user's shuffle and repeat choices win over whatever the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Audio372501_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist carries the service's current track and player state over to
                    // the new list before the list is rebuilt and the indicators repainted;
                    // savePlaylist then writes the merged list back through the manager.
                    mergePlaylist(Audio372501.this,playlist);
                    setupList();
                    updateIndicatorsFromPrefs(Audio372501.this);
                    savePlaylist();
                    // resetService can only be true when audioService was non-null, so the service
                    // call needs no separate check.
                    if (resetService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // If the service is paused on this list, the blinking current time is restored
                    // after the refresh above.
                    if ((audioService != null) && isCurrentPlaylistPlaying() &&
                            (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }
            else if ("com.ixrovo.myapp.Audio372501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(currentAction)) {
                // A load that brings back no playlist falls back to expanding the list from the
                // track resources, which ends in the PLAYLIST_EXPANDED branch below.
                expandPlaylist();
            }
            else if ("com.ixrovo.myapp.Audio372501.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(currentAction)) {
                // Same swap as the loaded case, but without savePlaylist, since the expand request
                // already asks the manager to save afterwards, and without the playback refresh.
                // The refresh spinner is stopped even when no playlist came back.
                Playlist newPlaylist;
                boolean resetService;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        resetService = servicePlaylist.isSamePlaylist(playlist);
                    }
                    else {
                        resetService = true;
                    }
                }
                else {
                    resetService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Audio372501_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(Audio372501.this,playlist);
                    setupList();
                    updateIndicatorsFromPrefs(Audio372501.this);
                    if (resetService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.ixrovo.myapp.Audio372501.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(currentAction)) {
                // nothing to do
            }
            else if ("com.ixrovo.myapp.Audio372501.PlaylistManager.broadcast.ERROR".equals(currentAction)) {
                // The status extra names a PlaylistStatus; valueOf throws if it is any other
                // string. Only a failed expansion needs action here: stopping the spinner that
                // expandPlaylist started.
                String status = intent.getStringExtra("com.ixrovo.myapp.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Last text passed to setTrackTitle. Several methods compare it with the no-track string to
     * decide whether a new title may replace it, and it is saved with the instance state so the
     * title survives recreation.
     */
    private String statusText;
    /**
     * Arrives asynchronously through playerConnection after bindService, and onDestroy sets it
     * back to null, so every user checks it first.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection when the cache service connects. While it is null, the cache actions
     * in onContextItemSelected send intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;
    /**
     * A non-null receiver means it is registered; onStop unregisters and clears all three so the
     * next onStart registers fresh ones.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * One file name is passed to the manager for load, expand and save requests, so all three work
     * on the same saved playlist.
     */
    private static final String kPlaylistFilename = "Audio372501_playlist.json";
    /**
     * Name of the cache record file that cacheConnection asks the cache service to load when it
     * connects.
     */
    static final String kCacheFilename = "Audio372501_cache.dat";

    /**
     * Asset folder handed to the expander, where the playlist's asset tracks are read from.
     */
    private static final String kPlaylistId = "Audio372501/playlist_818603_702461_372501";

    /**
     * Actions and extra keys understood by Audio372501_PlaylistManager; the result broadcasts use
     * the matching prefix and are filtered for in onStart.
     */
    private static final String kPlaylistManagerExpandAction = "com.ixrovo.myapp.Audio372501.PlaylistManager.action.EXPAND";
    private static final String kPlaylistManagerLoadAction = "com.ixrovo.myapp.Audio372501.PlaylistManager.action.LOAD";
    private static final String kPlaylistManagerSaveAction = "com.ixrovo.myapp.Audio372501.PlaylistManager.action.SAVE";
    private static final String kPlaylistManagerExtraFilename = "com.ixrovo.myapp.PlaylistManager.extra.FILENAME";
    private static final String kPlaylistManagerExtraFilesResId = "com.ixrovo.myapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String kPlaylistManagerExtraDescriptionsResId = "com.ixrovo.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String kPlaylistManagerExtraTitlesResId = "com.ixrovo.myapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String kPlaylistManagerExtraTrackTypesResId = "com.ixrovo.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String kPlaylistManagerExtraSaveAfterExpandingFlag = "com.ixrovo.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String kExtraMaxAgeMillisecs = "com.ixrovo.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is passed as the load request's max age from
     * onCreate and onRestart; onCreate passes 0 instead while track info is showing or pending.
     */
    private static final long kOneDayInMilliseconds = 86400000L;

    /**
     * Resource arrays describing the tracks. They are also passed to Playlist.isExpandable, which
     * decides between a managed, expandable playlist and one built directly from resources.
     */
    private static final int kTrackListFilesResId = R.array.Audio372501_track_files;

    private static final int kTrackListTypeResId = R.array.Audio372501_track_types;

    /**
     * Request codes for the storage permission prompt. onRequestPermissionsResult maps each code
     * back to a RingtoneManager sound type, and checkPermissionAndSetSound maps them the same way
     * when permission is already granted.
     */
    private static final int
        kRequestSetRingtone = 1,
        kRequestSetNotificationSound = 2,
        kRequestSetAlarmSound = 3;
    /**
     * Request code for the system write-settings screen, distinct from the three sound codes, so
     * onActivityResult can tell that screen's return apart.
     */
    private static final int kRequestWriteSettings = 50;
    /**
     * The sound type and track index waiting for the permission steps to finish; -1 in either
     * means nothing is pending. Every exit path of the dialogs and permission callbacks sets both
     * back to -1.
     */
    private int pendingRequestType = -1;
                private int pendingRequestArg = -1;

    private AudioCacheListener cacheInfo;
    /**
     * Cancelled and cleared in onStop so a sync pass does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The view fields below are looked up lazily by their setters. onStop and playTrack clear some
     * of them, so the next use looks them up again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    /**
     * The list shown by the adapter. It is replaced by manager broadcasts, or by the service's own
     * object when both hold the same playlist, so that index and state changes on either side are
     * shared.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Overwritten by applyThemeColors, which onCreate calls with -1 and onToolbarSwatchReady calls
     * again with the swatch colour.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * -1 means the app name id has not been resolved yet. onCreate() fills it in once.
     */
    int appNameResId = -1;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds if either is true, because a bind still in progress must also be
     * released. A disconnect clears only serviceBound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheConnected;
    /**
     * All start true. They decide which context menu items onCreateContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Whether the track resources describe an expandable playlist. It chooses between a managed
     * load and a direct build in onCreate, and gates the save in onStop and the reload in
     * onRestart; it is saved with the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track plays once both the service and the list are ready.
     * onServiceConnected and setupList clear it after acting on it; onCreate starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a retained instance across a configuration change and
     * cleared on the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Toggled on each blink tick; the next tick shows the current time when true and hides it when
     * false.
     */
    private boolean blinkState = false;
    /**
     * Created when the activity is constructed; task callbacks post dialog changes through it
     * rather than touching dialogs directly.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Repaints both indicator buttons from the modes that getShuffleMode and getRepeatMode return,
     * which come from the preferences first.
     */
    private static void updateIndicatorsFromPrefs(Audio372501 activity) {
        activity.updateShuffleIndicator(activity.getShuffleMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }

    /**
     * Fills the trackInfo fields that onPrepareDialog puts into the info dialog. For a stream with
     * metadata, the title is the item title, two line breaks and the current song, and the stream
     * block lists the status, listeners, peak, max and bitrate on separate lines. Artist, album
     * and year are cleared, so those rows are hidden; StreamInfo.empty() is detected by reference.
     */
    private static void fillTrackInfo(Audio372501 activity, AudioItem item, StreamInfo streamInfo) {
        String shoutcastDetails = "";
        if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
            String separator = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                activity.trackInfoTitle = item.title + separator + separator + streamInfo.getSongTitle();
            } else {
                activity.trackInfoTitle = item.title;
            }
            shoutcastDetails += activity.getString((streamInfo.status != 0)
                    ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastDetails += separator + activity.getString(R.string.metadata_current_listeners,
                    streamInfo.currentListeners, streamInfo.uniqueListeners);
            shoutcastDetails += separator + activity.getString(R.string.metadata_peak_listeners,
                    streamInfo.peakListeners);
            shoutcastDetails += separator + activity.getString(R.string.metadata_max_listeners,
                    streamInfo.maxListeners);
            shoutcastDetails += separator + activity.getString(R.string.metadata_bitrate,
                    streamInfo.bitrate);
        } else {
            activity.trackInfoTitle = item.title;
        }
        activity.trackInfoShoutcast = shoutcastDetails;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.description;
    }

    /**
     * Resolves the record's path through the cache service and checks that the file exists. It
     * returns false without touching the disk when the service is not connected or the path is
     * null or empty.
     */
    private static boolean isFileCached(Audio372501 activity, String path) {
        boolean cached = false;
        if (activity.audioCacheService != null) {
            if ((path != null) && (path.length() > 0)) {
                File cacheFile = new File(activity.audioCacheService.getCachePath(path));
                cached = cacheFile.exists();
            }
        }
        return cached;
    }

    /**
     * Aligns a newly loaded list with what the service is playing and then hands the list to the
     * service. When the service's list differs from the activity's current list and is not the
     * same playlist as the new one, the method returns without touching the service. Otherwise it
     * copies the service's player state and, when the lists differ, moves the new list's current
     * index to the service's current track.
     */
    private static void mergePlaylist(Audio372501 activity, Playlist playlist) {
        if ((activity.audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.ensureInitialized() is a static step run before the comparisons below.
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(activity.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's own index is trusted only while its item still equals the
                    // service's current item. Otherwise the track is searched in the new list,
                    // first as an item and then by URL. For example, a reload that moves the
                    // playing track from row 3 to row 5 finds it at 5; if it is not found, the
                    // index stays as it was.
                    int newIndex = servicePlaylist.currentIndex();
                    AudioItem currentItem;
                    if ((newIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(newIndex), activity.audioService.getCurrentItem())) {
                        currentItem = activity.audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = playlist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = playlist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(newIndex)) {
                        playlist.setCurrentIndex(newIndex);
                    }
                }
                playlist.playerState = activity.audioService.getState();
            }
            // Reached both after a merge and when the service has no list, so a freshly bound
            // service always receives this playlist, starting from position 0.
            activity.audioService.setPlaylist(playlist);
            activity.audioService.startPosition = 0;
        }
    }

    /**
     * Returns "audio_event", the lower-cased base name followed by "_event".
     */
    private static String getAnalyticsEvent() {
        String baseName = "Audio";
        return baseName.toLowerCase() + "_event";
    }

    /**
     * Builds the share line for one track. Album, artist and year that are present follow the
     * title in parentheses, separated by commas, and a remote item adds a space and its URL. For
     * example, title "Song" with only artist "B" gives "Song (B)". A track without a title shows
     * only its URL. The result is always wrapped in the listening_to string, even when the text
     * inside is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String currentTitle = item.title;
            if (currentTitle != null && currentTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                final boolean hasAlbum = ((album != null) && (album.length() > 0));
                final boolean hasArtist = ((artist != null) && (artist.length() > 0));
                final boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasAlbum || hasArtist || hasYear) {
                    currentTitle += " (";
                    if (hasAlbum) {
                        currentTitle += album;
                        if (hasArtist) {
                            currentTitle += ", " + artist;
                        }
                        if (hasYear) {
                            currentTitle += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        currentTitle += artist;
                        if (hasYear) {
                            currentTitle += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        currentTitle += year;
                    }
                    currentTitle += ")";
                }
            if (item.isRemote()) {
                if (currentTitle.length() > 0) {
                    currentTitle += " ";
                }
                currentTitle += item.url;
            }
            nowPlaying = currentTitle;
            }
            else {
                String uri = item.url;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlaying = item.url;
                }
            }
        }
        return getString(R.string.listening_to,nowPlaying);
    }

            /**
             * Storage permission step before a track becomes a system sound. The type and index
             * are recorded first, because the permission answer arrives later in
             * onRequestPermissionsResult with only the request code. When permission is already
             * granted the sound is set at once; when the system asks for a rationale, a confirm
             * dialog comes first; otherwise the prompt appears directly.
             */
            private void checkPermissionAndSetSound(int type, int arg) {
                pendingRequestType = type;
                pendingRequestArg = arg;

                if (ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showConfirmDialog(getString(R.string.file_save_permission_request),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // OK requests the permission with the pending type as
                                        // request code. Any other button, or cancelling the
                                        // dialog, drops the pending request.
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Audio372501.this,
                                                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingRequestType);
                                                break;
                                            case DialogInterface.BUTTON_NEUTRAL:
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                                                pendingRequestType = -1;
                                                pendingRequestArg = -1;
                                                break;
                                        }
                                    }
                                }, new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        pendingRequestType = -1;
                                        pendingRequestArg = -1;
                                    }
                                }
                        );
                    }
                    else {
                        // No explanation needed; request the permission
                        ActivityCompat.requestPermissions(this,
                                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                type);
                    }
                }
                else {
                    // Permission has already been granted
                    switch (type) {
                        // Maps the request code to the RingtoneManager type; an unknown type does
                        // nothing, and the pending request is cleared either way.
                        case kRequestSetRingtone:
                            setItemAsSound(arg,RingtoneManager.TYPE_RINGTONE);
                            break;
                        case kRequestSetNotificationSound:
                            setItemAsSound(arg,RingtoneManager.TYPE_NOTIFICATION);
                            break;
                        case kRequestSetAlarmSound:
                            setItemAsSound(arg,RingtoneManager.TYPE_ALARM);
                            break;
                        default:
                            break;
                    }
                    pendingRequestType = -1;
                    pendingRequestArg = -1;
                }
            }

    /**
     * Asks the manager to load the saved playlist file. The answer comes back as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent(kPlaylistManagerLoadAction,null,this,Audio372501_PlaylistManager.class);
        intent.putExtra(kPlaylistManagerExtraFilename,kPlaylistFilename);
        intent.putExtra(kExtraMaxAgeMillisecs,maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Contents of the track info dialog. onPrepareDialog reads them when it fills the dialog, and
     * they are saved and restored with the instance state so a rotated dialog keeps its text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URL of the last live stream whose metadata fetch came back empty. isNewHtml compares against
     * it so that reopening info for the same stream skips another network fetch; it is saved with
     * the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the description. It is read from the dialog in onSaveInstanceState,
     * restored in onCreate, reapplied by onPrepareDialog and reset to 0 when new info is shown.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The running info fetch. Cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask pendingTask;

    /**
     * Dialog ids for showDialog; onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int kDialogTrackInfo = 2;
    private static final int kDialogGettingTrackInfo = 3;
    /**
     * The track whose info is being fetched. It is saved with the instance state so that a
     * recreated progress dialog starts the fetch again in onPrepareDialog.
     */
    AudioItem pendingItem;

    /**
     * Final step of every info fetch. It clears the pending task and item, then posts to the
     * handler so that dismissing the progress dialog, filling the fields and showing the info
     * dialog happen together on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            final Audio372501 activity = this;
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(kDialogGettingTrackInfo);
                    fillTrackInfo(activity, item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(kDialogTrackInfo);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local list, shuffling it for SHUFFLE, and to the service's
     * list. The service's list is shuffled as well only when it does not hold the same tracks as
     * this one, or when there is no local list. The mode is then committed to the preferences,
     * which getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            boolean reshuffle = false;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    reshuffle = !servicePlaylist.hasSameTracks(playlist);
                }
                else {
                    reshuffle = true;
                }
            }
            if (reshuffle) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(kShuffleModePreferenceName,shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary colour; any other mode
     * resets the plain shuffle icon and tints it with the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain icon in the secondary colour, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the primary colour; any other value falls back to the OFF
     * look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this,R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local list, repaints the indicator, commits the
     * preference that getRepeatMode reads first, and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(kRepeatModePreferenceName,repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons go to okListener, which tells them apart by the which argument; back or a touch
     * outside the dialog goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this playlist; for example, a service playing another list leaves play visible
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null URL other than the last one whose metadata came back empty; a null URL
     * never counts as new.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

            /**
             * Write-settings step before the storage check. OK opens the system screen for this
             * package with kRequestWriteSettings, and onActivityResult continues with the recorded
             * type and index if the permission was granted there.
             */
            private void requestWriteSettings(int requestType, int requestArg) {
                pendingRequestType = requestType;
                pendingRequestArg = requestArg;
                showConfirmDialog(getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        intent.setData(Uri.parse("package:com.ixrovo.myapp"));
                                        startActivityForResult(intent, kRequestWriteSettings);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestArg = -1;
                            }
                        }
                );
            }

    /**
     * Reuses one Toast instance, replacing its text, instead of creating a new one for each
     * message. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Runs when bindService from onStart or playTrack connects. It takes the service from the
     * binder, refreshes the controls and restores the paused blink. It then settles which playlist
     * object is shared, and only after that runs any autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if ((audioService != null) && isCurrentPlaylistPlaying() &&
                    (audioService.getState() == AudioService.PlayerState.Paused)) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty list that is the same playlist wins, and this
                // activity adopts its object and points the adapter at it. A service with no list
                // or an empty one gets this playlist. A service playing a different non-empty list
                // keeps it.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                }
                // autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra and is
                // used once; autoPlayPending plays track 0 only when no specific track was asked
                // for.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            updateIndicatorsFromPrefs(Audio372501.this);
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it is pointed at its current file and asked to load this
     * screen's cache records if it has not already.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheConnected = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfMissing(kCacheFilename);
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            cacheConnected = false;
            cacheInfo = null;
        }
    };

    /**
     * Looks the view up lazily and ignores the call while the layout has no such view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays one row. The playlist index is set first, then the item is taken from the adapter;
     * without an item or a bound service nothing more happens. The play intent goes through
     * startService so playback outlives the binding, and the service is bound here too when not
     * already bound. Otherwise the controls are refreshed at once. recyclerView is used without a
     * null check.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayOnLoad(false);
            String playAction = audioService.getPlayAction();
            Class<?> serviceClass = audioService.getClass();
            Intent intent = new Intent(playAction,null,this,serviceClass);
            intent.putExtra("com.ixrovo.myapp.extra.TRACK_INDEX",position);
            startService(intent);
            // Cleared so the next setTrackTitle looks the title view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Display names for the three RingtoneManager types that the sound actions use; any other type
     * throws.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so later comparisons and saved state
     * still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Colours the player controls. An argument of -1 means the primary colour is taken from the
     * toolbar theme's text colour; if that theme is missing, the previous primary colour stays.
     * The secondary colour starts equal to the primary and is replaced by the theme's secondary
     * text colour when the theme exists. Play, pause, previous, next, the title and both times get
     * the primary colour; shuffle and repeat get the secondary.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int resId = ThemeUtils.resolveThemeAttr(this,R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, resId));
                this.primaryColor = primaryColor;
            }
        }
        else {
            this.primaryColor = primaryColor;
        }
        secondaryColor = this.primaryColor;
        int resId = ThemeUtils.resolveThemeAttr(this,R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, resId),this.primaryColor);
        }
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.primaryColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.primaryColor);
        }
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Starts SetRingtoneService for one row after a chain of checks, each failure showing its own
     * long toast. The checks are: external storage mounted, a playlist present, a valid index, a
     * track that is not live, and, for a ringtone only, a phone service. For example, a device
     * reporting no phone type gets the Wi-Fi message for a ringtone but can still set a
     * notification sound.
     */
    private void setItemAsSound(int which, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(which) ? playlist.getItem(which) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream,getSoundTypeName(type));
                        Toast.makeText(this,message,Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this,message,Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent tempIntent = new Intent(this, SetRingtoneService.class);
                            tempIntent.putExtra("com.ixrovo.myapp.SetRingtoneService.AUDIO_ITEM",item);
                            tempIntent.putExtra("com.ixrovo.myapp.SetRingtoneService.AUDIO_FOLDER",playlist.folder);
                            tempIntent.putExtra("com.ixrovo.myapp.SetRingtoneService.RINGTONE_TYPE",type);
                            startService(tempIntent);
                        }
                    }
                }
                else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this,message,Toast.LENGTH_LONG).show();
                }
            }
            else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this,message,Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage,getSoundTypeName(type));
            Toast.makeText(this,message,Toast.LENGTH_LONG).show();
        }
    }

    /**
     * refreshAnimating means the spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts it then. refreshAvailable decides whether that item is kept at
     * all.
     */
    private boolean refreshAnimating;
    private boolean refreshAvailable;
    private MenuItem refreshMenuItem;

    /**
     * Rebuilds the playlist from the track resources through the manager. A bare playlist carrying
     * folder, modes and id is set as the manager's current playlist before the request, because
     * the manager reads it from there. The request names the resource arrays and asks for a save
     * afterwards; the result arrives as PLAYLIST_EXPANDED or ERROR, and both stop the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(kPlaylistManagerExpandAction, null, getApplicationContext(), Audio372501_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = kPlaylistId;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio372501_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(kPlaylistManagerExtraFilesResId, kTrackListFilesResId);
        intent.putExtra(kPlaylistManagerExtraTitlesResId, R.array.Audio372501_track_titles);
        intent.putExtra(kPlaylistManagerExtraDescriptionsResId, R.array.Audio372501_track_descriptions);
        intent.putExtra(kPlaylistManagerExtraTrackTypesResId, kTrackListTypeResId);
        intent.putExtra(kPlaylistManagerExtraFilename,kPlaylistFilename);
        intent.putExtra(kPlaylistManagerExtraSaveAfterExpandingFlag,true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Track index from the launching intent, or -1 when none was asked for.
     */
    private int autoPlayTrack = -1;

    /**
     * Creates the adapter on first use and only swaps its playlist afterwards. It then restores
     * the scroll position that savePlaybackState stored in the activity's own preferences. Returns
     * at once when there is no list view.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,this,this,playlist,
                    R.layout.audio_list_row_audio372501);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(kListIndexPreferenceName, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Autoplay is handled here only when the service is already bound; otherwise
        // onServiceConnected handles it. A requested track is cleared even when the conditions
        // below stop it from playing.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                // Despite the name, playlistChanged is true when the service holds this same
                // playlist. Autoplay runs when the service is stopped, or when it is paused on a
                // different list.
                boolean playlistChanged = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistChanged)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean playlistChanged = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistChanged)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The mode keys live in the shared preferences file named here, read by getPrefs;
     * kListIndexPreferenceName is stored in the activity's own preferences from getPreferences.
     */
    static String kPreferencesName = "com.ixrovo.myapp.AudioActivity";
    static String kShuffleModePreferenceName = "PLAYLIST_MODE";
    static String kRepeatModePreferenceName = "REPEAT_MODE";
    static String kListIndexPreferenceName = "listIndex";

    private SharedPreferences getPrefs() {
        return getSharedPreferences(kPreferencesName,Context.MODE_PRIVATE);
    }

    /**
     * The preference wins, with OFF as the default name; valueOf throws if a stored name is not a
     * RepeatMode constant. The playlist, service and OFF fallbacks apply only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString(kRepeatModePreferenceName,
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored name, defaulting to SEQUENTIAL, and then the
     * playlist, the service and SEQUENTIAL only when no preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString(kShuffleModePreferenceName,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Keys for the instance state Bundle; savePlaybackState also uses the first two for the
     * activity's own preferences.
     */
    static String kPlaylistStatePreferenceName = "playerState";
    static String kCurrentTrackPreferenceName = "currentTrack";
    static String kShowingTrackInfoPreferenceName = "ShowingTrackInfo";
    static String kLastBadHtmlPreferenceName = "LastBad7Html";
    static String kTrackInfoPendingPreferenceName = "GettingTrackInfo";
    static String kTrackInfoTitlePreferenceName = "TrackInfoTitle";
    static String kTrackInfoAlbumPreferenceName = "TrackInfoAlbum";
    static String kTrackInfoArtistPreferenceName = "TrackInfoArtist";
    static String kTrackInfoYearPreferenceName = "TrackInfoYear";
    static String kTrackInfoShoutcastPreferenceName = "TrackInfoShoutcast";
    static String kTrackInfoDescriptionPreferenceName = "TrackInfoDescription";
    static String kTrackInfoScrollPositionPreferenceName = "TrackInfoScrollY";
    static String kRefreshAnimatingPreferenceName = "StartProgressWhenActionReady";
    static String kRefreshAvailablePreferenceName = "NeedRefreshAction";
    static String kPlaylistExpandablePreferenceName = "PlaylistIsExpandable";
    static String kStatusTextPreferenceName = "StatusText";

    /**
     * Stores the first fully visible row, or 0 when none is, for setupList to scroll back to, plus
     * the player state name and current index. Nothing is written while the layout manager is
     * missing.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItem  = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItem == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(kListIndexPreferenceName, firstCompletelyVisibleItem);
                    if (playlist != null) {
                        editor.putString(kPlaylistStatePreferenceName, playlist.playerState.name());
                        editor.putInt(kCurrentTrackPreferenceName, playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the bound service holds the same playlist, whatever its play state; most of
     * the playback UI updates are gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so this is always true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
                if (Build.VERSION.SDK_INT >= 23) {
                    canWrite = Settings.System.canWrite(this);
                }
        return canWrite;
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
     * counts as having a phone.
     */
    private boolean hasPhoneService() {
        boolean phoneService = true;
        TelephonyManager phoneManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if ((phoneManager != null) && (phoneManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            phoneService = false;
        }
        return phoneService;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Without the menu it only marks
     * the request, so onCreateOptionsMenu can start the spinner once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Redraws the player bar from the service. The seek bar is looked up again on every call. When
     * the service holds this list, the bar is enabled and a seek listener is installed; if media
     * is loaded, the duration, title, position and times come from the service, and
     * progressUpdater is scheduled 1000 ms ahead while playing. Otherwise everything returns to
     * the idle look: bar disabled at 0, play shown, times "0:00", the no-track title, no blink,
     * list redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                  if (audioService.hasMedia()) {
        seekBar.setMax(audioService.getDuration());
                      // The service's text replaces the title only when no title view is cached
                      // yet, no title is set or the title is the no-track text, so an error or
                      // status title shown earlier is kept.
                      if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
        setTrackTitle(audioService.getNowPlayingText());
                      }
      int currentPosition = audioService.getPosition();
      String currentTime;
      // A position of -1 is shown as 0 and "0:00"; the same rule applies to the total time.
      if (currentPosition != -1) {
        seekBar.setProgress(currentPosition);
        currentTime = TimeFormat.format(currentPosition);
      }
      else {
        seekBar.setProgress(0);
        currentTime = "0:00";
      }
      setCurrentTimeText(currentTime);
      int trackDuration = audioService.getDuration();
      setTotalTimeText((trackDuration != -1) ? TimeFormat.format(trackDuration) : "0:00");
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
                }
}
else {
    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromTouch) {
                        // Only drags by the user seek, and the seek goes to the service only while
                        // it still holds this list; progress set by code also fires this callback
                        // and is ignored.
                        if (fromTouch && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormat.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each tick flips the current time between visible and invisible; stopBlink stops the blinker
     * and leaves the time visible.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if(blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service position once a second through postDelayed on the seek bar and stops
     * rescheduling itself once the service is no longer playing. A position of -1 is written to
     * the bar as it is, with "0:00" as the text.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                  int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String currentTime = TimeFormat.format(currentPosition);
                        setCurrentTimeText(currentTime);
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        String currentTime = "0:00";
                        setCurrentTimeText(currentTime);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The manager reads the list to save from its static current playlist, so that must be set
     * before the save request is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(kPlaylistManagerSaveAction, null, this, Audio372501_PlaylistManager.class);
        intent.putExtra(kPlaylistManagerExtraFilename, kPlaylistFilename);
        Audio372501_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until currentTimeView has been looked up, since only then is there a view to
     * make visible again.
     */
    private void stopBlink() {
        if ((progressBlinker != null) && (currentTimeView != null)) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A row tap plays that row; a negative index is ignored.
     */
    @Override
    public final void onItemClick(int index) {
                if (index >= 0) {
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
    }

    /**
     * The track index is stored as each item's id and the action as its group id, which is how
     * onContextItemSelected decodes the choice. An invalid index gives an empty menu, and the
     * ringtone entry also needs a phone service.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                String name = getString(R.string.audio_context_menu_track_info);
                menu.add(kTrackInfoContextMenuGroup, index, 0, name);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                String name = getString(R.string.audio_context_menu_ringtone);
                menu.add(kRingtoneContextMenuGroup, index, 0, name);
            }
            if (notificationAllowed) {
                String name = getString(R.string.audio_context_menu_notification_sound);
                menu.add(kNotificationSoundContextMenuGroup, index, 0, name);
            }
            if (alarmAllowed) {
                String name = getString(R.string.audio_context_menu_alarm_sound);
                menu.add(kAlarmSoundContextMenuGroup, index, 0, name);
            }
            if (shareAllowed) {
                String name = getString(R.string.audio_context_menu_share);
                menu.add(kShareContextMenuGroup, index, 0, name);
            }
        }
    }

    /**
     * Context menu group ids. onContextItemSelected switches on them; onCreateContextMenu adds
     * items in groups 1 to 4 and 6.
     */
    private static final int
            kRingtoneContextMenuGroup = 1,
            kNotificationSoundContextMenuGroup = 2,
            kAlarmSoundContextMenuGroup = 3,
            kShareContextMenuGroup = 4,
            kTrackInfoContextMenuGroup = 6,
            kLoadTrackContextMenuGroup = 11,
            kPreloadTrackContextMenuGroup = 12,
            kCancelPreloadContextMenuGroup = 13,
            kPlayTrackContextMenuGroup = 14,
            kStartTrackContextMenuGroup = 15,
            kPauseTrackContextMenuGroup = 16,
            kStopTrackContextMenuGroup = 17,
            kResetTrackContextMenuGroup = 18,
            kClearTrackContextMenuGroup = 19;

    /**
     * The parent screen counts as reachable only while the "material" theme is enabled.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isThemeEnabled(this,"material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio372501_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

                /**
                 * Back from the write-settings screen, the permission is checked again instead of
                 * relying on resultCode. If it is now granted and a request is pending, the flow
                 * continues with the storage check; otherwise the pending request is dropped.
                 */
                @Override
                protected void onActivityResult(int requestCode, int resultCode, Intent data) {
                    switch (requestCode) {
                        case kRequestWriteSettings:
                            if (canWriteSettings()) {
                                if ((pendingRequestType != -1) && (pendingRequestArg != -1)) {
                                    checkPermissionAndSetSound(pendingRequestType, pendingRequestArg);
                                }
                            }
                            else {
                                pendingRequestType = -1;
                                pendingRequestArg = -1;
                            }
                            break;
                        default:
                            break;
                    }

                    super.onActivityResult(requestCode, resultCode, data);
                }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar buttons. Play hands this playlist to the service and asks it to play
     * the current index, or 0 without a list. Previous and next go to the service when it holds
     * this list, and otherwise only move the local index and redraw the rows. Shuffle toggles, and
     * repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
     */
    @Override
    public void onClick(View target) {
        if (target != null) {
            int id = target.getId();
            if (id == R.id.play) {
                // Play, pause and stop need a bound service and do nothing before the connection
                // arrives.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    String playAction = audioService.getPlayAction();
                    Class<?> serviceClass = audioService.getClass();
                    Intent tempIntent = new Intent(playAction,null,this,serviceClass);
                    int trackIndex = (playlist != null) ? playlist.currentIndex() : 0;
                    tempIntent.putExtra("com.ixrovo.myapp.extra.TRACK_INDEX",trackIndex);
                    tempIntent.putExtra("com.ixrovo.myapp.extra.PLAYER_TYPE",0);
                    startService(tempIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    String pauseAction = audioService.getPauseAction();
                    Class<?> serviceClass = audioService.getClass();
                    Intent tempIntent = new Intent(pauseAction,null,this,serviceClass);
                    startService(tempIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    String stopAction = audioService.getStopAction();
                    Class<?> serviceClass = audioService.getClass();
                    Intent tempIntent = new Intent(stopAction,null,this,serviceClass);
                    startService(tempIntent);
                }
            }
            else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    String prevAction = audioService.getPrevAction();
                    Class<?> serviceClass = audioService.getClass();
                    Intent tempIntent = new Intent(prevAction,null,this,serviceClass);
                    startService(tempIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this,message,Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    String nextAction = audioService.getNextAction();
                    Class<?> serviceClass = audioService.getClass();
                    Intent tempIntent = new Intent(nextAction,null,this,serviceClass);
                    startService(tempIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceCause.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this,message,Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index and -1 goes to the superclass. The sound actions go through
     * the write-settings check first and then the storage permission, both ending in
     * setItemAsSound. A sound or share action that is not allowed returns true without doing
     * anything. Every handled case returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        AudioItem sharedItem;
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case kRingtoneContextMenuGroup:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(kRequestSetRingtone, index);
                    } else {
                        requestWriteSettings(kRequestSetRingtone, index);
                    }
                    break;
                }
                return true;
            case kNotificationSoundContextMenuGroup:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(kRequestSetNotificationSound, index);
                    } else {
                        requestWriteSettings(kRequestSetNotificationSound, index);
                    }
                    break;
                }
                return true;
            case kAlarmSoundContextMenuGroup:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(kRequestSetAlarmSound, index);
                    } else {
                        requestWriteSettings(kRequestSetAlarmSound, index);
                    }
                    break;
                }
                return true;
            case kShareContextMenuGroup:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        sharedItem = playlist.getItem(index);
                        if (sharedItem != null) {
                            String message = buildNowPlayingText(sharedItem);
                            // buildNowPlayingText wraps its text in the listening_to string, and
                            // an empty result falls back to the app name.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            String message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    break;
                }
                return true;
            case kTrackInfoContextMenuGroup:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        boolean isLive = audioItem.type.isLive();
                        // Only the pending item and the progress dialog are set here;
                        // onPrepareDialog starts the actual fetch for pendingItem.
                        pendingItem = audioItem;
                        showDialog(kDialogGettingTrackInfo);
                    }
                }
                break;
            case kLoadTrackContextMenuGroup:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // The PendingIntent that plays the row after download and the one that
                        // reloads the playlist take separate ids from IdGenerator, so they do not
                        // resolve to the same PendingIntent, since extras are not compared when
                        // matching.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        Intent playIntent = new Intent("com.ixrovo.myapp.audio.action.PLAY",null,this,AudioService.class);
                        playIntent.putExtra("com.ixrovo.myapp.extra.TRACK_INDEX",index);
                        playIntent.putExtra("com.ixrovo.myapp.extra.PLAYER_TYPE",0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixrovo.myapp.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixrovo.myapp.extra.PLAYLIST_MANAGER_PREFIX", Audio372501_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.ixrovo.myapp.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio372501_PlaylistManager.createLoadIntent(this, kPlaylistFilename);
                        playIntent.putExtra("com.ixrovo.myapp.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // The cache service is asked to download with autoplay when connected;
                            // otherwise the same request goes to AudioCacheService as a DOWNLOAD
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.url, false, true, autoplayIntent);
                            } else {
                                Intent tempIntent = new Intent("com.ixrovo.myapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                tempIntent.putExtra("com.ixrovo.myapp.extra.FROM_URI", audioItem.url);
                                tempIntent.putExtra("com.ixrovo.myapp.extra.AUTOPLAY", true);
                                tempIntent.putExtra("com.ixrovo.myapp.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(tempIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            String message = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                }
                break;
            case kPreloadTrackContextMenuGroup:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Downloads without autoplay, directly or by intent depending on whether
                        // the cache service is connected.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.url);
                        } else {
                            Intent tempIntent = new Intent("com.ixrovo.myapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            tempIntent.putExtra("com.ixrovo.myapp.extra.FROM_URI", audioItem.url);
                            tempIntent.putExtra("com.ixrovo.myapp.extra.AUTOPLAY", false);
                            startService(tempIntent);
                        }
                        break;
                    }
                }
                break;
            case kCancelPreloadContextMenuGroup:
                if ((playlist != null) && (audioCacheService != null)) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                    break;
                }
                break;
            case kPlayTrackContextMenuGroup:
            case kStartTrackContextMenuGroup:
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Pause, stop and reset act on the player only when the row is the current track of
            // the list the service holds.
            case kPauseTrackContextMenuGroup:
                if ((audioService != null) && (playlist != null)) {
                    final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean currentTrack = sameList && playlist.isCurrentIndex(index);
                    if (currentTrack) {
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);
                        String pauseAction = audioService.getPauseAction();
                        Class<?> serviceClass = audioService.getClass();
                        Intent tempIntent = new Intent(pauseAction,null,this,serviceClass);
                        startService(tempIntent);
                    }
                }
                break;
            case kStopTrackContextMenuGroup:
                if ((audioService != null) && (playlist != null)) {
                    final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean currentTrack = sameList && playlist.isCurrentIndex(index);
                    if (currentTrack) {
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);
                        String stopAction = audioService.getStopAction();
                        Class<?> serviceClass = audioService.getClass();
                        Intent tempIntent = new Intent(stopAction,null,this,serviceClass);
                        startService(tempIntent);
                    }
                }
                break;
            case kResetTrackContextMenuGroup:
                if ((audioService != null) && (playlist != null)) {
                    boolean resetPlayback;
                    final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean currentTrack = sameList && playlist.isCurrentIndex(index);
                    if (currentTrack) {
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);
                        resetPlayback = true;
                    }
                    else {
                        resetPlayback = false;
                    }
                    // The stored progress is reset to 0 whenever the cache service is connected,
                    // even for a row that is not playing, and that also triggers the redraw.
                    if (audioCacheService != null) {
                        String uri = playlist.getUri(index);
                        audioCacheService.setProgress(uri,0);
                        resetPlayback = true;
                    }
                    if (resetPlayback) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case kClearTrackContextMenuGroup:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletes the cached file directly, or through a DELETE intent when the
                        // cache service is not connected.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.url);
                        }
                        else {
                            Intent tempIntent = new Intent("com.ixrovo.myapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            tempIntent.putExtra("com.ixrovo.myapp.extra.FROM_URI",audioItem.url);
                            startService(tempIntent);
                        }
                        break;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen in order: toolbar title, the inflated player bar, button listeners, the
     * list, saved dialog and title state, and the autoplay extra. Then the playlist path is
     * chosen. When the manager is idle, an expandable list is loaded through it, and any other
     * list is built from resources and shown at once. When the manager is busy, only the flags and
     * the spinner are restored, and the list arrives later by broadcast. Volume keys, the ad, the
     * rotation and the colours come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio372501_activity_title);
        // The stub gets the music_controls layout and no inflated id, so the bar keeps the stub's
        // id; onToolbarSwatchReady finds it under R.id.music_controls.
        ViewStub musicLayoutStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicLayoutStub != null) {
            musicLayoutStub.setLayoutResource(R.layout.music_controls);
            musicLayoutStub.setInflatedId(View.NO_ID);
            View layout = musicLayoutStub.inflate();
            if (layout == null) {
                musicLayoutStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Every later use of recyclerView assumes this view exists in audio_main.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppNameResolver.getDefaultId(this);
        }
        // true while the track info dialog is shown or being prepared
        boolean trackInfoActive = false;
        // The info dialog counts as active when it was showing or a fetch was pending; either case
        // makes the load below use a max age of 0.
        if (savedInstanceState != null) {
            boolean showingTrackInfo = savedInstanceState.getBoolean(kShowingTrackInfoPreferenceName);
            this.showingTrackInfo = showingTrackInfo;
            trackInfoActive = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(kLastBadHtmlPreferenceName);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(kTrackInfoPendingPreferenceName);
            if (pendingItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString(kTrackInfoTitlePreferenceName);
            trackInfoAlbum = savedInstanceState.getString(kTrackInfoAlbumPreferenceName);
            trackInfoArtist = savedInstanceState.getString(kTrackInfoArtistPreferenceName);
            trackInfoYear = savedInstanceState.getString(kTrackInfoYearPreferenceName);
            trackInfoShoutcast = savedInstanceState.getString(kTrackInfoShoutcastPreferenceName);
            trackInfoDescription = savedInstanceState.getString(kTrackInfoDescriptionPreferenceName);
            trackInfoScrollY = savedInstanceState.getInt(kTrackInfoScrollPositionPreferenceName,0);
            String statusText = savedInstanceState.getString(kStatusTextPreferenceName);
            this.statusText = statusText;
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(kRefreshAnimatingPreferenceName);
            refreshAvailable = savedInstanceState.getBoolean(kRefreshAvailablePreferenceName);
            playlistExpandable = savedInstanceState.getBoolean(kPlaylistExpandablePreferenceName);
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack",-1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // No load or expansion in progress: choose between a managed playlist and one built
        // directly from the resource arrays.
        if (!Audio372501_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,kTrackListTypeResId,kTrackListFilesResId);
            if (playlistExpandable) {
                refreshAvailable = true;
                // Max age of one day normally and 0 while track info is active, e.g. after a
                // rotation with the info dialog open.
                startPlaylistLoad((!showingTrackInfo && !trackInfoActive) ? kOneDayInMilliseconds : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = kPlaylistId;
                expander = expander.withResources(this, kTrackListFilesResId, R.array.Audio372501_track_titles,
                        R.array.Audio372501_track_descriptions, kTrackListTypeResId);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                setupList();
            }
        }
        else {
            // A recreated activity keeps the flags restored from its saved state; a fresh one
            // works them out from the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,kTrackListTypeResId,kTrackListFilesResId);
                refreshAvailable = playlistExpandable;
            }
            if (Audio372501_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        applyThemeColors(-1);
    }

    private int rotation = -1;

    /**
     * The info dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState,
     * and both OK and cancel clear showingTrackInfo. Cancelling the progress dialog cancels the
     * running fetch and drops the dialog so it is built anew next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
                            case kDialogTrackInfo:
                                LayoutInflater inflater = LayoutInflater.from(this);
                                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                                return new android.support.v7.app.AlertDialog.Builder(this)
                                        .setCancelable(true)
                                        .setView(trackInfoView)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                showingTrackInfo = false;
                                            }
                                        })
                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                showingTrackInfo = false;
                                            }
                                        })
                                        .create();
                            case kDialogGettingTrackInfo:
                                ProgressDialog progress = new ProgressDialog(this);
                                progress.setMessage(getString(R.string.getting_track_info));
                                progress.setIndeterminate(true);
                                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        if (pendingTask != null) {
                                            pendingTask.cancel(true);
                                            pendingTask = null;
                                            pendingItem = null;
                                            removeDialog(kDialogGettingTrackInfo);
                                        }
                                    }
                                });
                                return progress;
                        }
                        return super.onCreateDialog(id);
                    }

    /**
     * Share is pinned to the action bar or removed. Refresh is kept only when refreshAvailable,
     * and a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu,menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch so its callback no longer shows a dialog for this instance, and drops
     * the service reference.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The share text comes from the service's now-playing text when it has media, skipping the
     * no-track string, plus the URL for a remote item. Otherwise it comes from the playlist's
     * current row, and an empty result falls back to the app name. Refresh saves the scroll state
     * first and then expands the playlist again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            String text = getString(R.string.no_current_track);
            Toast.makeText(this,text,Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (id == R.id.repeat_mode_all) {
            Playlist.RepeatMode repeatMode;
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode,null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_off) {
            Playlist.RepeatMode repeatMode;
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode,null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            Playlist.RepeatMode repeatMode;
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode,null);
                handled = true;
            }
        }
        else if (id == R.id.share) {
            String message = "";
            if ((audioService != null) && audioService.hasMedia()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) &&
                        !title.equals(getString(R.string.no_track))) {
                    message += getString(R.string.listening_to,title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += currentItem.url;
                }
            }
            else if ((playlist != null) && playlist.currentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                message = buildNowPlayingText(currentItem);
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to, AppNameResolver.getAppName(this,appNameResId));
            }
            Intent tempIntent = new Intent(Intent.ACTION_SEND);
            tempIntent.setType("text/plain");
            tempIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(tempIntent);
            handled = true;
        }
        else if (id == R.id.shuffle_mode_off || id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode;
            if (id == R.id.shuffle_mode_off) {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            }
            setShuffleMode(shuffleMode,null);
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                String stopAction = audioService.getStopAction();
                Class<?> serviceClass = audioService.getClass();
                Intent tempIntent = new Intent(stopAction,null,this,serviceClass);
                startService(tempIntent);
            }
            handled = true;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each optional section (artist, album, year, stream details,
     * description) is shown with its heading and divider only when its text is non-empty. For the
     * progress dialog, the fetch for pendingItem starts here: live streams use RemoteInfoTask,
     * assets AssetInfoTask, and anything else FileInfoTask. Without a pending item the dialog is
     * removed through a posted call.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case kDialogTrackInfo:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description text
                                // has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case kDialogGettingTrackInfo:
                if (pendingItem != null) {

                    AudioItem item = pendingItem;
                    if (item.type.isLive()) {
                        // A stream whose last fetch came back empty is shown at once with empty
                        // info instead of being fetched again.
                        if (isNewHtml(item.url)) {
                            pendingItem = item;
                            RemoteInfoTask.SelectionListener callback = new RemoteInfoTask.SelectionListener() {
                                @Override
                                public final void onResult(StreamInfo streamInfo) {
                                    // An empty result records the URL so the next request for it
                                    // skips the network; any other result clears that record.
                                    if (streamInfo == StreamInfo.empty()) {
                                        lastBadHtml = item.url;
                                    }
                                    else {
                                        lastBadHtml = null;
                                    }
                                    showTrackInfo(item, streamInfo);
                                }

                                @Override
                                public final void onError(String html, int code) {
                                }
                            };
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            pendingTask = task;
                            String[] uris = { item.url };
                            task.execute(uris);
                        }
                        else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        // The tags read from the file fill the artist, album and year rows.
                        TrackInfoCallback callback = new TrackInfoLoadCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                String path = item.url;
                                String folder = playlist.folder;
                                // Asset paths are relative to the playlist folder; for example,
                                // folder "f" and URL "a.mp3" open "f/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor assetData = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[] { assetData });
                            }
                            catch (IOException e) {
                                // A missing asset still ends in the info dialog, showing only the
                                // item's own title and description.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item,StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // not a remote or asset item
                            FileInfoTask task = new FileInfoTask(callback);
                            pendingTask = task;
                            String[] uris = { item.url };
                            task.execute(uris);
                        }
                    }

                }
                else if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(kDialogGettingTrackInfo);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, as read from the
     * preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleModes = shuffleItem.getSubMenu();
            if (shuffleModes != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem modeItem;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeItem = shuffleModes.findItem(R.id.shuffle_mode_off);
                }
                else {
                    modeItem = shuffleModes.findItem(R.id.shuffle_mode_on);
                }
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatModes = repeatItem.getSubMenu();
            if (repeatModes != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId;
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                }
                MenuItem modeItem = repeatModes.findItem(resId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

                /**
                 * The request code is the sound type recorded by checkPermissionAndSetSound, and
                 * the track comes from pendingRequestArg. A denial does nothing, and the pending
                 * request is cleared in every case.
                 */
                @Override
                public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                    switch (requestCode) {
                        case kRequestSetRingtone:
                            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                                setItemAsSound(pendingRequestArg,RingtoneManager.TYPE_RINGTONE);
                            }
                            break;
                        case kRequestSetNotificationSound:
                            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                                setItemAsSound(pendingRequestArg,RingtoneManager.TYPE_NOTIFICATION);
                            }
                            break;
                        case kRequestSetAlarmSound:
                            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                                setItemAsSound(pendingRequestArg,RingtoneManager.TYPE_ALARM);
                            }
                            break;
                        default:
                            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                            break;
                    }

                    pendingRequestType = -1;
                    pendingRequestArg = -1;
                }

    /**
     * For an expandable list: an EXPANDED status runs the expansion again, and a SAVED status
     * reloads the file with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resumeAds();
            PlaylistStatus status = Audio372501_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(kOneDayInMilliseconds);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a retained instance was requested; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The description scroll is read from the dialog
     * only while it is showing; otherwise the last known value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
                if (pendingItem != null) {
                    outState.putParcelable(kTrackInfoPendingPreferenceName, pendingItem);
                }
                outState.putString(kLastBadHtmlPreferenceName, lastBadHtml);
                outState.putBoolean(kShowingTrackInfoPreferenceName, showingTrackInfo);
                if (showingTrackInfo && (trackInfoView != null)) {
                    View scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        trackInfoScrollY = scrollView.getScrollY();
                        outState.putInt(kTrackInfoScrollPositionPreferenceName, trackInfoScrollY);
                    }
                }
                outState.putString(kTrackInfoTitlePreferenceName, trackInfoTitle);
                outState.putString(kTrackInfoAlbumPreferenceName, trackInfoAlbum);
                outState.putString(kTrackInfoArtistPreferenceName, trackInfoArtist);
                outState.putString(kTrackInfoYearPreferenceName, trackInfoYear);
                outState.putString(kTrackInfoShoutcastPreferenceName, trackInfoShoutcast);
                outState.putString(kTrackInfoDescriptionPreferenceName, trackInfoDescription);
                outState.putBoolean(kRefreshAnimatingPreferenceName, refreshAnimating);
                outState.putBoolean(kRefreshAvailablePreferenceName, refreshAvailable);
                outState.putBoolean(kPlaylistExpandablePreferenceName, playlistExpandable);
                outState.putString(kStatusTextPreferenceName, statusText);
    }

    /**
     * Binds to AudioService with the START action unless a binding is already held or in progress,
     * then registers the player, ringtone and playlist receivers. refreshPlaybackUi runs right
     * away; on a first start audioService is still null, so it shows the idle state until the
     * connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixrovo.myapp.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ixrovo.myapp.extra.PLAYER_TYPE",0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                                            "com.ixrovo.myapp.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixrovo.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixrovo.myapp.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixrovo.myapp.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixrovo.myapp.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixrovo.myapp.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixrovo.myapp.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixrovo.myapp.Audio372501.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixrovo.myapp.Audio372501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixrovo.myapp.Audio372501.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixrovo.myapp.Audio372501.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixrovo.myapp.Audio372501.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,intentFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds the player, unregisters the three receivers and drops cached
     * views, so onStart can set all of these up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio372501_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A colour of -1 leaves the player bar background unchanged. The secondary swatch becomes the
     * controls' primary colour, and -1 there makes applyThemeColors use the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int secondary) {
                if (color != -1) {
                    toolbarColor = color;
                    LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
                    if (layout != null) {
                        layout.setBackgroundColor(toolbarColor);
                    }
                }
                applyThemeColors(secondary);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * audio_main must contain the music_controls stub and the recycler view that onCreate looks
     * up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
