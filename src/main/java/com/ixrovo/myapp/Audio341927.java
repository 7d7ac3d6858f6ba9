/*
 * Shows a list of audio tracks above a control bar, and drives playback through a bound
 * AudioService and downloads through AudioCacheService. The playlist is built directly from
 * string-array resources, or requested from the Audio341927_PlaylistManager service, which
 * broadcasts its results back to PlaylistManagerReceiver. That receiver swaps in the new list,
 * lines it up with the service's queue and refreshes the adapter. onStart binds the audio service
 * and registers three local receivers, and onStop undoes both and saves the list. Shuffle and
 * repeat modes are kept in SharedPreferences and applied to both the local and the service
 * playlist. Row context menus are routed by group id to track-info dialogs, sound-setting behind
 * two permission gates, sharing and cache actions.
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

/**
 * Acts as the click listener for the control-bar buttons and as the adapter's row-click and
 * context-menu callback, so every user action on the screen arrives at one of onClick, onItemClick
 * or onCreateContextMenu/onContextItemSelected below.
 */
public class Audio341927 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Context menu categories

    private static final int TRACK_INFO_CATEGORY = 6;

    /**
     * The following group ids are matched by onContextItemSelected, which switches on
     * MenuItem.getGroupId(); each must differ from 1 to 4 and from TRACK_INFO_CATEGORY, or two
     * actions would share one branch.
     */
    private static final int CONTROL_PLAY_SELECTED = 14;
    private static final int CONTROL_STOP_SELECTED = 17;
    private static final int CONTROL_RESTART_SELECTED = 18;
    private static final int CACHE_PLAY_SELECTED = 15;
    private static final int CONTROL_PAUSE_SELECTED = 16;
    private static final int CACHE_SCHEDULE_DOWNLOAD = 11;
    private static final int CACHE_SCHEDULE_DOWNLOAD_ONLY = 12;
    private static final int CACHE_CANCEL_DOWNLOAD = 13;
    private static final int CACHE_DELETE_DOWNLOAD = 19;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether the "material" theme is enabled.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    private static boolean enabled = true;
    /**
     * Stays -1 until onCreate resolves it through AppNameResolver.getDefaultId; the app name is
     * then used as the fallback share text when no track text can be built.
     */
    int appNameResId = -1;
    // Variables for saving instance state
    String trackTitle;
    /**
     * These track-info strings are filled by showTrackInfo or by the TrackInfoCallback in
     * onPrepareDialog, read back when dialog 2 is prepared, and written to and restored from the
     * bundle under the "TrackInfo*" keys so the dialog survives recreation.
     */
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The running metadata lookup, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it; result handlers set it back to null.
     */
    TrackInfoTask trackInfoTask;
    int trackInfoScrollY;
    /**
     * Non-null while a lookup for this track is pending; it is saved as "GettingTrackInfo", and
     * onCreate treats a restored value as a lookup still in progress.
     */
    AudioItem trackInfoItem;
    /**
     * True while the track-info dialog (id 2) should be shown; its OK and cancel handlers clear
     * it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private int toolbarColor;

    private Playlist playlist;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is
     * consumed once, by whichever of the service connection or refreshPlaylistAdapter first finds
     * both the playlist and the service ready.
     */
    private int autoPlayTrack = -1;
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the playlist and service are both ready; onCreate sets it
     * false, and the same consumers as autoPlayTrack reset it.
     */
    private boolean autoPlayFirst;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only while the options menu holds a refresh item; startRefreshAnimation expands its
     * action view to show progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for playlists that the
     * manager service expands.
     */
    private boolean needRefreshAction;

    /**
     * Pending sound-setting request: 1 is ringtone, 2 notification and 3 alarm, and the same
     * number doubles as the runtime-permission request code; -1 means nothing is pending.
     */
    private int permissionType = -1;
    /**
     * Row index that the pending sound-setting request applies to; it is cleared to -1 together
     * with permissionType whenever the request ends, is refused or is cancelled.
     */
    private int permissionTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so quick repeated taps replace the visible text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Tint for the main controls and time text; applyThemeColors overwrites it from the theme or
     * the toolbar swatch.
     */
    private int controlColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyThemeColors derives
     * it as the theme's secondary text colour.
     */
    private int indicatorColor = -536870913;

    /**
     * True between onServiceConnected and unbinding; the cached audioService may still be non-null
     * after it turns false.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart and
     * playTrackAt do not bind a second time; onStop clears both flags after unbinding.
     */
    private boolean serviceStarting = false;
    /**
     * Feature switches for the context menu and the action bar; each is checked both when building
     * the menu and again when its entry is selected.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;
    private boolean showShareAction = true;

    // Audio indicator info
    private String statusText;
    // Audio indicator views
    private SeekBar seekBar;
    /**
     * The control-bar views are looked up lazily by the setters and cached here; onStop clears
     * trackTitleView and seekBar so they are looked up again after the activity restarts.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Inflated once in onCreateDialog for dialog 2 and reused by onPrepareDialog and
     * onSaveInstanceState to fill the dialog and read its scroll position.
     */
    private View trackInfoView;

    /**
     * Flip-flop for the blinker: on each tick the current-time view takes the visibility that this
     * flag held, and the flag is then inverted.
     */
    private boolean titleVisible = false;
    private boolean retainingInstance;
    /**
     * Created on the thread that builds the activity; background lookup callbacks post through it
     * so dialogs are only touched from that thread.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; binding is asynchronous,
     * so every user of it checks for null first.
     */
    private AudioService audioService;
    /**
     * Bound AudioCacheService, set by cacheConnection; when it is null, cache actions fall back to
     * starting the service with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Cancelled and cleared in onStop, so no reconciliation pass outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Local broadcast manager used to register and unregister the three receivers in onStart and
     * onStop.
     */
    private LocalBroadcastManager broadcastManager;

    // Cache data
    private AudioCacheListener cacheBinding;
    // Last bad HTML received
    volatile String lastBadHtml;

    /**
     * Completes the bind started in onStart or playTrackAt: it caches the service, refreshes the
     * controls, reconciles which playlist instance both sides hold, and then runs any pending
     * auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; its get() result is checked for null
            // below before any use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the seek bar and buttons reflect the
            // service as soon as the connection arrives.
            updateControls();
            // A pause on this activity's own playlist is shown by blinking the elapsed time.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlink();
            }
            // Nothing is reconciled until both sides exist; if the playlist arrives later,
            // PlaylistManagerReceiver performs the same hand-over.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null &&
                        servicePlaylist.size() != 0) {
                    // The service already has a non-empty queue for this same playlist, so the
                    // activity adopts the service's instance; current index and player state then
                    // match what is actually playing.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startPosition is reset and auto-resume turned off whenever this activity
                        // hands a playlist to the service, so the service does not resume an
                        // earlier stream on its own.
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                }
                // Pending auto-play waits until here because playTrackAt needs a live
                // audioService; an explicit index from the intent wins over autoPlayFirst, and
                // both are cleared so they run once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // Indicators are redrawn last so they reflect the modes stored in preferences after
            // the playlist swap.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }

    };
    /**
     * Connection to the cache service: once bound, it is given the working cache file name and
     * asked to load the saved cache data for this playlist if that data is not yet present.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfMissing("Audio341927_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Cleared together with the bound flag, so no listener binding is kept for a service
            // that has gone.
            cacheBinding = null;
        }
    };
    /**
     * The Blinker runs this tick repeatedly between startBlink and stopBlink; the elapsed time
     * alternates between invisible and visible, for example INVISIBLE on one tick (flag false,
     * then set true) and VISIBLE on the next.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }

    });
    /**
     * Polls the service once per second: it copies the position into the seek bar and time text,
     * then reposts itself only while the service reports playing, so the chain ends by itself on
     * pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String text;
                    // A position of -1 means the service has no position to report, so the text
                    // shows "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(position);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }

    };

    /**
     * Builds the share text for a track. For example, title "Song" with artist "A", no album and
     * year "1999" gives "Song (A, 1999)"; a remote item then gets " " and its URL appended. With
     * no title, the URL alone is used, and the result is wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String result = "";
        String title;
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistPresent = (artist != null && artist.length() > 0);
                boolean albumPresent = (album != null && album.length() > 0);
                boolean yearPresent = (year != null && year.length() > 0);
                // The parenthesised part lists only the fields that are present, separated by ",
                // ", so missing fields leave no empty slots or stray commas.
                if (artistPresent || albumPresent || yearPresent) {
                    title += " (";
                    if (artistPresent) {
                        title += artist;
                        if (albumPresent) {
                            title += ", " + album;
                            if (yearPresent) {
                                title += ", " + year;
                            }
                        } else if (yearPresent) {
                            title += ", " + year;
                        }
                    } else if (albumPresent) {
                        title += album;
                        if (yearPresent) {
                            title += ", " + year;
                        }
                    } else if (yearPresent) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote tracks carry their URL in the text so the recipient can open the stream.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                result = title;
            } else {
                title = item.url;
                if (title != null && title.length() > 0) {
                    result = item.url;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Asks the playlist manager service to load Audio341927_playlist.json, passing maxAgeMillis as
     * an age limit; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * PlaylistManagerReceiver answers the second by expanding the list from resources.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.ixrovo.myapp.Audio341927.PlaylistManager.action.LOAD",
                null, this, Audio341927_PlaylistManager.class);
        intent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.FILENAME", "Audio341927_playlist.json");
        intent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called when a stream or file lookup finishes. The lookup is marked finished at once, and the
     * dialog work is posted to the handler, where the progress dialog (3) is removed, the info
     * fields are filled and the info dialog (2) is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);

                    String trackShoutcast;
                    // StreamInfo.empty() is compared by reference, so it acts as the "no data"
                    // result; both it and null lead to a plain title with no stream section.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String newline =
                                System.getProperty("line.separator");
                        // When the stream reports a current song, it goes under the station title
                        // after a blank line; for example "Radio X" and "Tune" give "Radio X", an
                        // empty line, then "Tune".
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackTitle = item.title + newline + newline + streamInfo.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // The stream section is five lines: online or offline status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        trackShoutcast = "";
                        trackShoutcast += getString(streamInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackShoutcast += newline;
                        trackShoutcast += getString(R.string.metadata_current_listeners,
                                Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners));
                        trackShoutcast += newline;
                        trackShoutcast += getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(streamInfo.peakListeners));
                        trackShoutcast += newline;
                        trackShoutcast += getString(R.string.metadata_max_listeners,
                                Integer.valueOf(streamInfo.maxListeners));
                        trackShoutcast += newline;
                        trackShoutcast += getString(R.string.metadata_bitrate,
                                Integer.valueOf(streamInfo.bitrate));
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    Audio341927.this.trackShoutcast = trackShoutcast;
                    // Streams have no artist, album or year, so these are blanked; onPrepareDialog
                    // then hides those sections together with their headings.
                    Audio341927.this.trackArtist = "";
                    Audio341927.this.trackAlbum = "";
                    Audio341927.this.trackYear = "";
                    Audio341927.this.trackDescription = item.description;
                    // Each new result opens scrolled to the top; a saved offset is only reused
                    // when the dialog is restored after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.url);
                }

            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the dimmer indicatorColor, and SHUFFLE tints it with
     * controlColor to mark it active; any other mode returns early with the inactive look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int filterColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filterColor = indicatorColor;
                    break;
                case SHUFFLE:
                    filterColor = controlColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(filterColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, refreshes the indicator,
     * stores the mode under "PLAYLIST_MODE" for getShuffleMode, and shows message when one is
     * given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when there is no local list or its tracks differ
            // from it, so a list holding the same tracks as the local one is not shuffled a second
            // time.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so a following getShuffleMode, for example from
                // onPrepareOptionsMenu, already reads the new value.
                editor.commit();
            }
        }
        // Menu paths pass null and the toggle button passes text, so only the button produces a
        // toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in indicatorColor, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the repeat icon, both in controlColor; the setColorFilter after the switch is applied last,
     * so it sets the final tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int filterColor;
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = indicatorColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = controlColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    filterColor = controlColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(filterColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service first, then to the local list, then redraws the
     * indicator and stores it under "REPEAT_MODE", which getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * From API 23 the WRITE_SETTINGS permission must be granted by the user on a system screen and
     * is checked with Settings.System.canWrite; on older versions it is granted at install, so
     * true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else return true;
    }

    /**
     * A missing TelephonyManager counts as having a radio; only a reported PHONE_TYPE_NONE hides
     * and blocks the ringtone option.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Resolves the stored name to a file through the cache service and checks that the file
     * exists; an unbound service, a null name or an empty name all give false.
     */
    private boolean hasCachedFile(String fileHash) {
        return cacheService != null && fileHash != null && fileHash.length() > 0
                && new File(cacheService.getCachePath(fileHash)).exists();
    }

    /**
     * Shows progress by expanding the refresh item's action view; if the menu has not been created
     * yet, the request is remembered in progressWhenReady and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears the remembered request as well, so a later onCreateOptionsMenu does not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * True only when the service's queue counts as this activity's playlist under isSamePlaylist;
     * receivers, the seek bar and prev/next use it to tell this screen's playback from another
     * one's.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A color of -1 derives controlColor from the toolbar theme's text color; otherwise the given
     * swatch color is used. The indicators get the theme's secondary text color, with controlColor
     * as the fallback argument, and each control found in the layout is then tinted.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeRes));
            }
        } else {
            controlColor = color;
        }
        // Without a resolvable toolbar theme, the indicators share controlColor.
        indicatorColor = controlColor;
        int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, themeRes), controlColor);
        }

        ImageView iconView;
        iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException,
     * and the callers here only pass the three handled constants.
     */
    private String getSoundTypeLabel(int type) {
        int result = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                result = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(result);
    }

    /**
     * Final step of setting a track as a sound. It requires mounted external storage, a playlist,
     * a valid index, a non-live item and, for ringtones, a phone radio; it then starts
     * SetRingtoneService with the item, the playlist folder and the type, and each failed check
     * shows a toast.
     */
    private void setTrackAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals
                (Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem item = (playlist.isValidIndex(index) ?
                        playlist.getItem(index) : null);
                if (item != null) {
                    // A live stream cannot be set as a sound; the message names the requested
                    // sound type.
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent soundIntent = new Intent
                            (this, SetRingtoneService.class);
                    soundIntent.putExtra("com.ixrovo.myapp.SetRingtoneService.AUDIO_ITEM", item);
                    soundIntent.putExtra("com.ixrovo.myapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    soundIntent.putExtra("com.ixrovo.myapp.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(soundIntent);
                } else {
                    Toast.makeText
                            (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * First permission gate: it stores the pending request and explains the need. OK opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * resumes from there; the negative button and cancelling both drop the pending request.
     */
    private void requestSettingsPermission(int procType, int index) {
        this.permissionType = procType;
        this.permissionTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent
                                        (Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.ixrovo.myapp"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionType = -1;
                        permissionTrackIndex = -1;
                    }

                });
    }

    /**
     * Second gate, for storage: if permission is missing it shows a rationale or requests it
     * directly. The request code is procType, so onRequestPermissionsResult can map 1, 2 or 3 back
     * to a sound type; if permission is already held, the sound is set at once.
     */
    private void saveTrackWithPermission(int procType, int index) {
        this.permissionType = procType;
        this.permissionTrackIndex = index;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (ContextCompat
                .checkSelfPermission(this, permission) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String permission =
                                                "android.permission.WRITE_EXTERNAL_STORAGE";
                                        ActivityCompat.requestPermissions(Audio341927.this,
                                                new String[]{permission},
                                                permissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionType = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionType = -1;
                                permissionTrackIndex = -1;
                            }

                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        procType);
            }
        } else {
            // 1 is ringtone, 2 notification and 3 alarm; the same mapping appears in the context
            // menu groups and in onRequestPermissionsResult.
            switch (procType) {
                case 1:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // A completed request is cleared here; on the asynchronous paths it is cleared by the
            // dialog handlers or the permission callback.
            this.permissionType = -1;
            this.permissionTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage
                        (message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Moves the service's current track and player state onto a newly loaded list, then hands that
     * list to the service. Callers assign the new list to playlist first. If the service is
     * playing a different playlist, it returns without replacing the service's queue.
     */
    private void syncPlaylistFromService(Playlist refList) {
        if (audioService != null && refList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list already equals the activity's list, the current index is
                // left unchanged; only the player state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(refList)) {
                        return;
                    }
                    int index = servicePlaylist.currentIndex();
                    // The service list's own index is trusted only if it points at the item
                    // actually playing; otherwise the playing item is found in the new list, first
                    // by indexOf and then by URL, for example after an expansion that created new
                    // item objects.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = refList.indexOf(serviceItem);
                            if (index == -1) {
                                index = refList.indexOfUrl(serviceItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An item that cannot be found gives -1, which fails isValidIndex, so the new
                    // list keeps its own current index.
                    if (refList.isValidIndex(index)) {
                        refList.setCurrentIndex(index);
                    }
                }
                refList.playerState = audioService.getState();
            }
            // This runs even when the service has no list, so a service with an empty queue still
            // receives the new one.
            audioService.setPlaylist(refList);
            audioService.startPosition = 0;
        }
    }

    /**
     * statusText keeps the last title so it can be saved in the bundle and compared with the
     * no_track string.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)
                    findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)
                    findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Returns the seek bar and elapsed time to zero; used when playback stops.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Asks the manager service to rebuild the playlist from the four track string arrays. The
     * template list, with folder, modes and id, is handed over through the static
     * setCurrentPlaylist before startService, so it is in place when the service reads it.
     * Progress is shown until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void loadExpandedPlaylist() {
        Context context = getApplicationContext();
        Intent intent = new Intent(
                "com.ixrovo.myapp.Audio341927.PlaylistManager.action.EXPAND",
                null, context, Audio341927_PlaylistManager.class);
        Playlist.PlaylistExpander expander
                = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio341927/playlist_818603_702461_341927";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio341927_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio341927_track_files);
        intent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio341927_track_titles);
        intent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio341927_track_descriptions);
        intent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio341927_track_types);
        intent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.FILENAME",
                "Audio341927_playlist.json");
        // The manager is asked to save the expanded list itself, which is why the EXPANDED branch
        // of PlaylistManagerReceiver does not call savePlaylist.
        intent.putExtra(
                "com.ixrovo.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and swaps the list on later calls, restores the scroll
     * position saved under "listIndex", then runs pending auto-play; without a service the request
     * stays pending for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist, R.layout.audio_list_row_audio341927));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play only takes over when the service is stopped, or paused on another
                // playlist; playback of this list is not interrupted, and the request is dropped
                // either way.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Starts a row: it moves the list cursor, reads the item through the adapter, hands the
     * playlist to the service and sends the play action with TRACK_INDEX. recyclerView must
     * already be set, which onCreate does.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter == null ? null :
                (AudioItem) adapter.getItem(index));
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayOnLoad(false);
            Intent intent =
                    new Intent(
                            audioService.getPlayAction(),
                            null, this,
                            audioService.getClass());
            intent.putExtra(
                    "com.ixrovo.myapp.extra.TRACK_INDEX", index);
            startService(intent);
            // With no cached title view, the next updateControls replaces the title with the
            // service's now-playing text instead of keeping the old one.
            trackTitleView = null;
            // If the service is not bound yet, the play intent is also used to bind it, and the
            // connection callback refreshes the controls; otherwise they are refreshed directly.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent,
                        audioConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Holds the shuffle and repeat modes; the list scroll position and player state go to the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixrovo.myapp.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads "REPEAT_MODE" with OFF as the default; valueOf throws if the stored text is not a
     * RepeatMode name. The fallbacks below apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result = null;
        if (prefs != null) {
            String modeName = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeName);
        }
        if (result == null) {
            if (playlist == null) {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            } else {
                result = playlist.repeatMode;
            }
        }
        return result;
    }

    /**
     * Same lookup as getRepeatMode for "PLAYLIST_MODE", with SEQUENTIAL as the default value.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result = null;
        if (prefs != null) {
            String modeName = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (result == null) {
            if (playlist == null) {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            } else {
                result = playlist.shuffleMode;
            }
        }
        return result;
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible (NO_POSITION), along
     * with the player state and current track. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Refreshes the control bar from the service. When the service is playing this playlist, it
     * sets duration, position, title and buttons and starts polling; otherwise it disables the
     * seek bar, shows "0:00" and no_track, stops blinking and redraws the rows.
     */
    private void updateControls() {
        seekBar = (SeekBar)
                findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null && isPlayingPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasMedia()) {
                    // Seek bar units are those of the service's duration and position, so the
                    // progress and max values stay on one scale.
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when no title view is cached, or
                    // when the status is empty or no_track, so a message such as an error shown by
                    // a broadcast is kept.
                    if (trackTitleView == null || (statusText == null ||
                            statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        text = TimeFormat.format(duration);
                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);

                    // Polling starts only while playing; progressUpdater stops reposting by itself
                    // once playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call; only drags by the user
                // seek, and only when the service is playing this playlist.
                seekBar.setOnSeekBarChangeListener
                        (new SeekBar.OnSeekBarChangeListener() {

                             @Override
                             public void onProgressChanged(SeekBar seekBar,
                                                           int progress, boolean fromUser) {
                                 if (fromUser) {
                                     if (audioService != null) {
                                         if (isPlayingPlaylist()) {
                                             audioService.seekTo(progress);
                                         }
                                         setCurrentTimeText(TimeFormat.format(progress));
                                     }
                                 }
                             }

                             @Override
                             public void onStartTrackingTouch(SeekBar seekBar) {
                             }

                             @Override
                             public void onStopTrackingTouch(SeekBar seekBar) {
                             }

                         }

                        );
                // audioService is non-null here because this branch requires it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // recyclerView must be set here, which onCreate does before any service callback
                // can arrive.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playback is running and
     * belongs to this playlist, so playback of another screen's list leaves the play button
     * showing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton;
        showPauseButton = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton =
                    (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Saves through the manager service: the list goes through the static hand-off first, then the
     * SAVE action names the file; the manager confirms with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.ixrovo.myapp.Audio341927.PlaylistManager.action.SAVE",
                null, this, Audio341927_PlaylistManager.class);
        intent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.FILENAME",
                "Audio341927_playlist.json");
        Audio341927_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True when url differs from the last stream whose lookup returned empty info; a null url
     * gives false. Dialog 3 uses it to skip a lookup that has already failed for the same stream.
     */
    private boolean hasNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private void showToast(String message) {
        // Empty or null messages are ignored; the single toast is created on first use and then
        // only has its text replaced.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void startBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Forces the time back to visible so it is not left hidden partway through a blink; nothing
     * happens before the time view has been looked up.
     */
    private void stopBlink() {
        if ((blinkHelper != null) && (currentTimeView != null)) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int index) {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The row index is used as each menu item's id and the group id chooses the action, which lets
     * onContextItemSelected recover both. Track info needs a real item, and the ringtone entry
     * also needs a phone radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int id) {
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem item = playlist.getItem(id);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_CATEGORY, id, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasPhoneRadio()) {
                menu.add(1, id, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, id, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, id, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, id, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio341927_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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

    /**
     * The parent screen is reachable only under the "material" theme, as reported by the shared
     * themeChecker.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by
     * requestSettingsPermission. If the permission is now granted, the flow goes on to the storage
     * step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionType != -1 && permissionTrackIndex != -1) {
                    saveTrackWithPermission(permissionType, permissionTrackIndex);
                }
            } else {
                permissionType = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the list to the service and starts its current index, or
     * 0 without a list. Prev and next move the service when it plays this list, and otherwise only
     * move the local cursor without playing. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.ixrovo.myapp.extra.TRACK_INDEX",
                        playlist != null ? playlist.currentIndex() : 0);
                intent.putExtra("com.ixrovo.myapp.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is not playing this list, only the local cursor moves and the rows
            // are redrawn to show the new current track.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceCause.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The current mode is read from preferences, so the toggle follows the last stored
            // choice even when no playlist is loaded.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Almost every handled group returns true directly; only the two play groups and a successful
     * scheduled download break out of the switch to the shared tail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index set in onCreateContextMenu.
        int index = item.getItemId();
        if (index != RecyclerView.NO_POSITION) {
            int category = item.getGroupId();
            switch (category) {
                // Track info only stores the item and shows progress dialog 3; onPrepareDialog
                // then starts the actual lookup for trackInfoItem.
                case TRACK_INFO_CATEGORY:
                    if (playlist != null) {
                        AudioItem track =
                                playlist.getItem(index);
                        if (track != null) {
                            // The result of isLive() is not used here.
                            track.type.isLive();
                            trackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    return true;
                // Sound setting passes two gates in order: write-settings access first
                // (requestSettingsPermission if missing), then storage access in
                // saveTrackWithPermission.
                case 1: // Ringtone
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(1, index);
                        } else {
                            requestSettingsPermission
                                    (1, index);
                        }
                    }
                    return true;
                case 2: // Notification sound
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(2, index);
                        } else {
                            requestSettingsPermission
                                    (2, index);
                        }
                    }
                    return true;
                case 3: // Alarm sound
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(3, index);
                        } else {
                            requestSettingsPermission
                                    (3, index);
                        }
                    }
                    return true;
                // Shares the same text that formatNowPlaying builds, using an ACTION_SEND
                // text/plain intent; a missing item or playlist shows a toast instead.
                case 4: // Share
                    if (canShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track =
                                    playlist.getItem(index);
                            if (track != null) {
                                String nowPlaying
                                        = formatNowPlaying(track);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying =
                                            getString(R.string.listening_to,
                                                    AppNameResolver.getAppName
                                                            (this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText
                                        (this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText
                                    (this,
                                            R.string.error_no_playlist,
                                            Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    return true;
                // Queues a download that plays the track when it finishes. The play intent carries
                // the index, the playlist id, the manager's action prefix, an optional title and a
                // PendingIntent that loads the saved playlist file. Each PendingIntent gets a
                // fresh request code from IdGenerator.next(), so it does not match and reuse an
                // earlier one with old extras.
                case CACHE_SCHEDULE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem track =
                                playlist.getItem(index);
                        if (track != null && track.isDownloadable()
                                && !track.type.isLive()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            final String title = track.title;
                            Intent playIntent = new Intent(
                                    "com.ixrovo.myapp.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra(
                                    "com.ixrovo.myapp.extra.TRACK_INDEX", index);
                            playIntent.putExtra(
                                    "com.ixrovo.myapp.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra(
                                        "com.ixrovo.myapp.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra(
                                    "com.ixrovo.myapp.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio341927_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra(
                                        "com.ixrovo.myapp.extra.TITLE", title);
                            }
                            Intent loadIntent
                                    = Audio341927_PlaylistManager
                                    .createLoadIntent
                                            (this,
                                                    "Audio341927_playlist.json");
                            playIntent.putExtra(
                                    "com.ixrovo.myapp.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent
                                    = PendingIntent.getService
                                    (this, requestCode,
                                            playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent to AudioCacheService as a DOWNLOAD intent with
                                // the autoplay intent attached.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload
                                            (track.url, false,
                                                    true, pendingIntent);
                                } else {
                                    Intent intent = new Intent
                                            ("com.ixrovo.myapp.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    intent.putExtra(
                                            "com.ixrovo.myapp.extra.FROM_URI",
                                            track.url);
                                    intent.putExtra(
                                            "com.ixrovo.myapp.extra.AUTOPLAY", true);
                                    intent.putExtra(
                                            "com.ixrovo.myapp.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                break;
                            }
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                // Plain download with no autoplay; live streams and items that are not
                // downloadable are skipped without a message.
                case CACHE_SCHEDULE_DOWNLOAD_ONLY:
                    if (playlist != null) {
                        AudioItem track =
                                playlist.getItem(index);
                        if (track != null && track.isDownloadable()
                                && !track.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(track.url);
                            } else {
                                Intent intent = new Intent
                                        ("com.ixrovo.myapp.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra(
                                        "com.ixrovo.myapp.extra.FROM_URI",
                                        track.url);
                                intent.putExtra(
                                        "com.ixrovo.myapp.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                case CACHE_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service; without one the selection does
                    // nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem track =
                                playlist.getItem(index);
                        if (track != null) {
                            cacheService.cancelDownload(track.url);
                        }
                    }
                    return true;
                case CONTROL_PLAY_SELECTED:
                case CACHE_PLAY_SELECTED:
                    playTrackAt(index);
                    break;
                // Pausing applies only to the row that is the current track of the list the
                // service is playing; for any other row it does nothing.
                case CONTROL_PAUSE_SELECTED:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                case CONTROL_STOP_SELECTED:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                // Restarting the current track seeks the service to 0 and resets its stored
                // progress; for another row only the stored progress is reset, which needs the
                // cache service. Rows are redrawn when anything changed.
                case CONTROL_RESTART_SELECTED:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setPlayOnLoad(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Deletes the cached copy, directly when bound and otherwise through a DELETE
                // intent to AudioCacheService.
                case CACHE_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem track =
                                playlist.getItem(index);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(track.url);
                            } else {
                                Intent intent = new Intent
                                        ("com.ixrovo.myapp.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixrovo.myapp.extra.FROM_URI",
                                        track.url);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen in order: controls stub, button listeners and list, restored bundle
     * state, and the auto-play extra. It then picks the playlist source: a manager load for
     * expandable lists, or a list built directly from the resource arrays. If the manager is
     * already busy, its broadcasts supply the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio341927_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflating the control layout returns no view, the stub is hidden so no empty
            // space is left.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; later code uses recyclerView without null checks.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppNameResolver.getDefaultId(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored trackInfoItem means a lookup was running, so the pending flag is raised
            // even if the dialog itself was not showing.
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        boolean isLoadingOrExpanding = Audio341927_PlaylistManager.
                isLoadingOrExpanding(this);
        if (!isLoadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio341927_track_types,
                    R.array.Audio341927_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // An age limit of one day is passed to the manager; it becomes 0 while track info
                // is showing or pending.
                long maxAge = 86400000L; // 1 day is default
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0;
                }
                loadPlaylistIfStale(maxAge);
            } else {
                // A list that cannot be expanded is built directly from the four resource arrays,
                // with modes from preferences, and shown at once without the manager.
                Playlist.PlaylistExpander expander
                        = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio341927/playlist_818603_702461_341927";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio341927_track_files,
                        R.array.Audio341927_track_titles,
                        R.array.Audio341927_track_descriptions,
                        R.array.Audio341927_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode =
                        getShuffleMode();
                loaded.repeatMode =
                        getRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();

                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after recreation the restored
            // values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio341927_track_types,
                        R.array.Audio341927_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio341927_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdView
                = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdView);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 means the colors are derived from the toolbar theme; onToolbarSwatchReady may apply
        // swatch colors later.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info dialog, built once around trackInfoView and filled by
     * onPrepareDialog each time it is shown; 3 is the lookup progress dialog. Cancelling dialog 3
     * cancels the task and removes the dialog, so the next showDialog(3) creates a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: // Track info
                final LayoutInflater inflater = LayoutInflater.from(this);
                // Inflate and set the layout for the dialog
                // Pass null as the parent view because its going in the dialog layout
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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
            case 3:
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });
                return progressDlg;
            default:
        }
        return super.onCreateDialog(id);
    }

    /**
     * The share item is forced into the action bar with its icon when sharing is enabled, and
     * removed otherwise. The refresh item is kept only for expandable playlists and picks up any
     * progress requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem;
            shareItem =
                    menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction
                        (MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction
                            (MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdView
                = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdView);
    }

    /**
     * Cancels a running lookup and drops the item and service references; unbinding was already
     * done in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the menu: refresh saves the list position and expands the playlist again. Shuffle
     * items leave result false, so super also receives them, and repeat items need a loaded
     * playlist. Share builds its text from the service, the local list or the app name, in that
     * order.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result = false;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                loadExpandedPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasMedia()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 &&
                            !text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += track.url;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppNameResolver.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            default:
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Saves the list position and player state every time the screen loses focus, and resets
     * retainingInstance, which onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Case 2 fills the track-info dialog: each of artist, album, year, stream and description is
     * shown with its heading and separator line only when its text is non-empty. Case 3 starts the
     * lookup for trackInfoItem while the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // Track info
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View textLine;
                    View textHeading;

                    textView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title shows the track_has_no_title text instead of a
                        // blank line.
                        String title = (trackTitle == null ||
                                trackTitle.length() == 0 ?
                                getString(R.string.track_has_no_title) :
                                trackTitle);
                        textView.setText(title);
                    }

                    textLine = trackInfoView.findViewById(R.id.artist_line);
                    textHeading = trackInfoView.findViewById(R.id.artist_heading);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.VISIBLE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.GONE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    textHeading = trackInfoView.findViewById(R.id.album_heading);
                    textLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.VISIBLE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.GONE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    textHeading = trackInfoView.findViewById(R.id.year_heading);
                    textLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.VISIBLE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.GONE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    textLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.VISIBLE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.GONE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    textHeading = trackInfoView.findViewById(R.id.description_heading);
                    textLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.VISIBLE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the description has been laid
                            // out; an earlier scrollTo would have no content to scroll through.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    } else {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.GONE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    // Live streams go to RemoteInfoTask unless this URL is the last one that
                    // returned no info, in which case empty info is shown at once.
                    if (item.type.isLive()) {
                        // Streams whose last metadata lookup failed skip the network and show
                        // empty info; lastBadHtml is set below only when a lookup returns no status.
                        if (hasNewBadHtml(item.url)) {
                            trackInfoItem = item;
                            RemoteInfoTask remoteTask = new RemoteInfoTask(new RemoteInfoTask.SelectionListener() {
                                @Override
                                public void onResult(StreamInfo info) {
                                    // An empty result records the URL, so reopening info for the
                                    // same stream skips the network until a different stream's
                                    // lookup runs.
                                    if (info == StreamInfo.empty()) {
                                        lastBadHtml = item.url;
                                    }
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String html, int code) {
                                }
                            });
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                                // The embedded title is used when present, with the item's own
                                // title as the fallback; a null result leaves artist, album and
                                // year empty, and their sections are then hidden.
                                trackTitle = (info != null && info.title.length() > 0) ? info.title : item.title;
                                trackAlbum = info != null ? info.album : "";
                                trackArtist = info != null ? info.artist : "";
                                trackYear = info != null ? info.year : "";
                                trackShoutcast = "";
                                trackDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        // Assets are opened relative to the playlist folder; for example folder
                        // "Audio341927/playlist_818603_702461_341927" and url "a.mp3" give
                        // "Audio341927/playlist_818603_702461_341927/a.mp3". If opening fails,
                        // empty info is shown instead.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String uri = item.url;
                                String path = playlist.folder;
                                if (path != null && !"".equals(path)) {
                                    uri = path + "/" + uri;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(callback);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed on a later turn of the
                    // handler rather than inside the prepare call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
        }
    }

    /**
     * Checks the submenu entry that matches the stored shuffle and repeat modes each time the menu
     * is shown, so it reflects changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode;
                mode = getShuffleMode();
                int id = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem item = shuffleSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the procType passed by saveTrackWithPermission; only a grant of the
     * first permission sets the sound. The pending request is cleared in every case, including
     * codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] results) {
        switch (requestCode) {
            case 1:
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
        }
        permissionType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * On return to the screen, an expandable list is refreshed according to the manager's stored
     * status: EXPANDED expands again, and SAVED reloads the file when it is older than one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resumeAds();
            PlaylistStatus playlistStatus
                    = Audio341927_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L); // 1 day in milliseconds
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys that onCreate reads; the dialog scroll position is taken from the live
     * view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                int y = view.getScrollY();
                trackInfoScrollY = y;
                outState.putInt("TrackInfoScrollY", y);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with the START action unless a bind is already in progress or
     * complete. It registers each local receiver once, guarded by its null field, and then draws
     * the controls, which stay disabled until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceStarting) {
                serviceStarting = true;
                Intent intent = new Intent(
                        "com.ixrovo.myapp.audio.action.START",
                        null, this, AudioService.class);
                intent.putExtra("com.ixrovo.myapp.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter
                    ("com.ixrovo.myapp.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixrovo.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixrovo.myapp.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixrovo.myapp.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixrovo.myapp.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register a receiver for broadcasts
            audioServiceReceiver = new AudioServiceReceiver();
            // The null checks keep a second onStart without onStop from registering a receiver
            // twice.
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver
                        (audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter
                    ("com.ixrovo.myapp.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixrovo.myapp.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register a receiver for broadcasts
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver
                        (setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter
                    ("com.ixrovo.myapp.Audio341927.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixrovo.myapp.Audio341927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixrovo.myapp.Audio341927.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixrovo.myapp.Audio341927.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixrovo.myapp.Audio341927.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register a receiver for broadcasts
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver
                        (playlistManagerReceiver, intentFilter);
            }
        }
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable) {
            if (!Audio341927_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still pending is undone too; unbinding resets both flags so the next onStart
        // binds again.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next lookups after a restart find them again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A toolbarColor of -1 leaves the control bar background unchanged; textColor goes to
     * applyThemeColors, where -1 again means colors derived from the theme.
     */
    @Override
    protected void onToolbarSwatchReady
            (int toolbarColor, int textColor) {
        LinearLayout controlsView;

        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            controlsView = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Broadcast Receiver to receive broadcast intents from
     * <code>SetRingtoneService</code>
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent serviceIntent) {
            String action = serviceIntent.getAction();
            if (!"com.ixrovo.myapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixrovo.myapp.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Broadcast Receiver to receive broadcast intents from
     * <code>Audio341927_PlaylistManager</code>
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * LOADED and EXPANDED both install the manager's list. They keep the stored modes, sync it
         * with the service, refresh the adapter and indicators, and hand it to the service when
         * the service has no list or the same playlist. NOT_LOADED starts an expansion, and ERROR
         * with ERROR_EXPANDING stops the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent serviceIntent) {
            String action = serviceIntent.getAction();
            if ("com.ixrovo.myapp.Audio341927.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean bindingService = true;
                // bindingService is decided before the old list is replaced, so it compares the
                // service's queue with the list being replaced.
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    bindingService = false;
                }
                // Modes are read from preferences and put on the new list, so reloading does not
                // reset the user's shuffle and repeat choices.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist newPlaylist = Audio341927_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncPlaylistFromService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // A loaded list is saved back through the manager; the EXPANDED branch skips
                    // this because the expansion request already asked the manager to save.
                    savePlaylist();
                    if (bindingService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.ixrovo.myapp.Audio341927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                loadExpandedPlaylist();
            } else if ("com.ixrovo.myapp.Audio341927.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean bindingService = true;
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    bindingService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist newPlaylist = Audio341927_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncPlaylistFromService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (bindingService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.ixrovo.myapp.Audio341927.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixrovo.myapp.Audio341927.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = serviceIntent.getStringExtra("com.ixrovo.myapp.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(statusName);
                    switch (errorStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            return;
                    }
                }
            }
        }

    }

    /**
     * Broadcast Receiver to receive broadcast intents from
     * <code>AudioCacheService</code>
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent serviceIntent) {
        }

    }

    /**
     * Broadcast Receiver to receive broadcast intents from
     * <code>AudioService</code>
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Ignores every broadcast unless the service is playing this activity's playlist. State
         * changes update buttons, blinking and rows; position and now-playing broadcasts update
         * the seek bar and title; errors replace the title with the message.
         */
        @Override
        public void onReceive(Context context, Intent serviceIntent) {
            String action = serviceIntent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.ixrovo.myapp.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = serviceIntent.getStringExtra(
                        "com.ixrovo.myapp.extra.STATE");
                serviceIntent.getIntExtra("com.ixrovo.myapp.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlayerState constant; valueOf throws
                // otherwise.
                AudioService.PlayerState state =
                        AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // While a track prepares, the pause button is shown and the position is reset,
                    // so the bar already looks like playback has started.
                    case Preparing:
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
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // On stop, a real title is cleared to an empty string, while no_track is
                        // left in place.
                        if (statusText != null && !statusText.equals
                                (getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's play state indicator
                // stays current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixrovo.myapp.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = serviceIntent.getIntExtra(
                            "com.ixrovo.myapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.ixrovo.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = serviceIntent.getStringExtra("com.ixrovo.myapp.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // A text arriving while the service is stopped blanks a real title rather than
                    // showing stale track text.
                    if (audioService != null &&
                            audioService.getState() ==
                                    AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals
                                (getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.ixrovo.myapp.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixrovo.myapp.broadcast.ERROR".equals(action)) {
                String messageText = serviceIntent.getStringExtra(
                        "com.ixrovo.myapp.extra.ERROR_MESSAGE");
                if (messageText != null) {
                    setTrackTitle(messageText);
                }
            }
        }

    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the player's
     * state, away from the main thread. activity must be set before execute, because
     * doInBackground dereferences it. It returns whether any record changed, and onPostExecute
     * then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio341927 activity;

        @Override
        protected final Object doInBackground(Object[] unused) {
            Playlist currentPlaylist = activity.playlist;
            boolean listChanged = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // Queued items only start downloading while a network is available.
                boolean autoDownload = NetworkState.isNetworkAvailable();

                if (activity.audioService != null) {
                    final boolean playQueue = activity.playlist.isSamePlaylist
                            (activity.audioService.getPlaylist());
                    // When the service is playing another list, AudioItem.empty() is what each
                    // item is compared with for isCurrent.
                    AudioItem serviceTrack = playQueue
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int max = activity.playlist.size();
                    // The loop checks isCancelled on every item, so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; i < max && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheUri = item.url;
                            boolean isCurrent = item.matches(serviceTrack);

                            // Check each item's cache status
                            if (activity.cacheService.isDownloaded(cacheUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(cacheUri);
                                if (cacheItem.stored) {
                                    // A record marked stored whose file is gone is marked not
                                    // stored.
                                    if (!activity.hasCachedFile(cacheItem.path)) {
                                        activity.cacheService.setStored(cacheUri, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.hasCachedFile(cacheItem.path)) {
                                        activity.cacheService.setStored(cacheUri, true);
                                    } else {
                                        activity.cacheService.setStatus(cacheUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playQueue || !isCurrent)) {
                                    activity.cacheService.setStatus(cacheUri,
                                            CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; any other player state leaves its record unchanged.
                            if (playQueue && isCurrent) {
                                // Check player status
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(cacheUri, newStatus);
                                listChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run: stored records with missing
                    // files are unmarked, and DOWNLOADED records are marked stored or reset to
                    // NONE.
                    int max = activity.playlist.size();
                    for (int i = 0; i < max && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheUri = item.url;
                            // Check each item's cache status
                            if (activity.cacheService.isDownloaded(cacheUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(cacheUri);
                                if (cacheItem.stored) {
                                    if (activity.hasCachedFile(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.cacheService.setStored(cacheUri, false);
                                } else {
                                    if (cacheItem.state !=
                                            CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.hasCachedFile(cacheItem.path)) {
                                        activity.cacheService.setStored(cacheUri, true);
                                    } else {
                                        activity.cacheService.setStatus(cacheUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                listChanged = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(listChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the pass finished without cancellation and reported a change.
         */
        @Override
        protected final void onPostExecute(Object value) {
            Boolean listChanged = (Boolean) value;
            if (!isCancelled()) {
                if (listChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter
                                = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

    }

}
