/*
 * Runs a playlist screen: a RecyclerView of tracks, a bar of transport controls, and context and
 * options menus, all driving a bound AudioService. The playlist comes from one of two sources. It
 * is built directly from the track resource arrays, or, when those arrays are expandable, it is
 * loaded, expanded and saved by the Audio341941_PlaylistManager service. Results from that
 * service, from the playback service and from the ringtone service come back as local broadcasts,
 * and inner receivers apply them to the shared playlist and audioService fields. Binding and
 * receiver registration happen in onStart and are undone in onStop. Shuffle and repeat modes
 * persist in shared preferences, and track details are fetched by background tasks shown through
 * managed dialogs.
 */
package com.ixrovo.myapp;

import android.Manifest;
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
 * Receives clicks from the control bar buttons through onClick, and row clicks and context-menu
 * requests from PlaylistAdapter through the two adapter listener interfaces.
 */
public class Audio341941 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it whether the
     * "material" theme is enabled.
     */
    private static AndromoActivity.ThemeChecker themeHelper = new AndromoActivity.ThemeChecker();

    int appNameResId = -1;

    /**
     * Seeds the five menu flags below when each instance is constructed, so all of them start out
     * with this same value.
     */
    private static boolean defaultEnabled = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. DIALOG_GET_TRACK_INFO
     * is the spinner shown while a task fetches details, and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Vertical scroll of the track info dialog. It is captured in onSaveInstanceState and
     * re-applied by a posted scrollTo in onPrepareDialog, so a rotated dialog reopens at the same
     * spot.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The trackInfo strings are filled by showTrackInfo and read by onPrepareDialog, where a null
     * or empty value hides that section's heading, divider and text. All of them travel through
     * the saved-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is non-null from the info menu choice until
     * showTrackInfo or a cancel clears it, and it is saved so a recreated activity can restart the
     * fetch.
     */
    AudioItem pendingItem;
    /**
     * Background task currently fetching track details. It is cancelled when the progress dialog
     * is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared by isNewHtml against a live item's url: a match makes cacheTrackInfo skip the
     * remote fetch and show the basic info at once. It is kept across recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastHtml;
    /**
     * True while the info dialog is up; OK and cancel reset it. onPrepareDialog refuses to fill
     * the dialog without it, and onCreate uses it to force an immediate playlist reload.
     */
    boolean showingTrackInfo;

    /**
     * When true, the next refreshAdapter or service connection starts track 0 if the service is
     * idle on this list, then clears the flag.
     */
    private boolean needsPlaylistRefresh;
    /**
     * Set when a configuration-change instance is being retained and reset in the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Result of Playlist.isExpandable over the track types and files arrays. When true, the list
     * goes through the playlist manager's load, expand and save actions, and onRestart and onStop
     * take part in that cycle.
     */
    private boolean playlistExpandable;

    /**
     * Group id (1 ringtone, 2 notification, 3 alarm) and row position of a ringtone request. They
     * are held across the write-settings screen and the storage permission prompt; -1 in either
     * means nothing is pending.
     */
    private int pendingPermRequest = -1;
    private int pendingPermIndex = -1;

    /**
     * Refresh menu item whose action view is expanded while the playlist expands. It stays null
     * until onCreateOptionsMenu finds it, and again after the item is removed.
     */
    private MenuItem refreshItem;
    private boolean startRefreshWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set once the playlist is
     * known to be expandable and saved across recreation.
     */
    private boolean needsRefreshAction;

    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. refreshAdapter
     * or onServiceConnected plays it and resets it to -1 so it fires once.
     */
    private int autoPlayTrack = -1;

    /**
     * The list the adapter shows. onServiceConnected may replace it with the service's own
     * instance when both are the same playlist, so index and state changes are then shared with
     * the service.
     */
    private Playlist playlist;
    private AudioCacheListener currentDialogTask;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether the title may be overwritten or
     * blanked.
     */
    private String statusText;
    /**
     * The view fields are looked up lazily on first use. trackTitleView and seekBar are nulled in
     * onStop, and trackTitleView also in playTrackAt, so they are found again against the current
     * layout.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Every call on it is guarded by a null
     * check or by isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true once the connection arrives. serviceBinding turns true when
     * bindService is issued and stops onStart from binding twice; onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each receiver is non-null only while registered, between onStart and onStop. The null checks
     * in onStart keep it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * These flags decide which entries onCreateContextMenu adds and onContextItemSelected acts on;
     * shareActionEnabled decides whether the share options item stays in the toolbar.
     */
    private boolean ringtoneMenuEnabled = defaultEnabled;
    private boolean notificationMenuEnabled = defaultEnabled;
    private boolean alarmMenuEnabled = defaultEnabled;
    private boolean shareMenuEnabled = defaultEnabled;
    private boolean shareActionEnabled = defaultEnabled;

    /**
     * Toolbar color from the last swatch, applied as the control bar background.
     */
    private int toolbarColor;

    /**
     * Each time the Blinker runs this runnable, the current-time label flips between visible and
     * invisible, so the elapsed time flashes while paused. blinkState holds the visibility the
     * next run will apply, and stopBlinking leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    private boolean blinkState = false;

    /**
     * Created with the no-argument constructor during construction, so it posts to the main
     * thread's looper. Task callbacks use it to touch dialogs and fields on that thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set by cacheConnection. Most cache menu actions call it directly when it is present and
     * otherwise start AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * A single Toast reused by showToast, so a new message replaces the shown text instead of
     * queueing another toast.
     */
    private Toast toast = null;

    /**
     * Tint colors for the control bar, replaced by applyThemeColors. Active is used for buttons,
     * time labels and enabled modes; inactive is used for the shuffle and repeat indicators when
     * their mode is off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Hands the base activity the class names listed in the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A toolbarColor of -1 means no color was extracted, so the control bar keeps its layout
     * background. The accent is always passed on to applyThemeColors, which treats -1 the same
     * way.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Picks the two tints and applies them to the control bar views. An accent of -1 takes the
     * active color from the toolbar theme's text color, otherwise the accent is used. The inactive
     * color starts equal to active and becomes the theme's secondary text color when toolbar_theme
     * resolves.
     */
    private void applyThemeColors(int accentColor) {
        // Example: the call from onCreate passes -1; if toolbar_theme also resolves to 0,
        // activeColor keeps its field value and inactiveColor ends equal to it.
        if (accentColor == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeAttr));
            }
        }
        else {
            this.activeColor = accentColor;
        }

        // Seeding inactive from active means an unresolved toolbar theme leaves both indicators
        // tinted like the other buttons.
        this.inactiveColor = this.activeColor;
        int toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarThemeAttr),
                                                  this.activeColor);
        }

        // Each view is optional in the layout, so every lookup is null-checked before tinting.
        // Shuffle and repeat get the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator recolor them by mode later.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.activeColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.activeColor);
        }
    }

    /**
     * Null or empty messages are ignored. The Toast is created once with empty text and then only
     * has its text replaced.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters: the control stub is inflated before any button lookup, the recycler and
     * layout manager exist before refreshAdapter can run, and saved state is restored before the
     * playlist branch reads showingTrackInfo and pendingItem.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio341941_activity_title);

        // The control bar lives in a ViewStub. Setting the inflated id to NO_ID keeps whatever id
        // the inflated layout's root declares instead of overwriting it. If inflation yields
        // nothing, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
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

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The recycler is required: its methods are called without a null check. A fixed size lets
        // row changes skip relayout of the recycler itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // An appNameResId of -1 means no app name id has been set. It is resolved once from
        // AppNameResolver.
        if (appNameResId == -1) {
            appNameResId = AppNameResolver.getDefaultId(this);
        }

        boolean fetchInfo = false;

        // The keys read here mirror those written in onSaveInstanceState; a missing key yields
        // null, false or the given default.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");

            // A restored pendingItem means a fetch was in flight. It sets fetchInfo, which forces
            // an immediate playlist reload below.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                fetchInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Re-shows the last status text right away instead of waiting for the service
            // connection.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startRefreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The intent's "AutoPlayTrack" extra, default -1, asks for one track to play once the list
        // and service are ready.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        needsPlaylistRefresh = false;

        // If the manager is still loading from an earlier request, this instance waits for that
        // request's broadcast instead of issuing another.
        if (! Audio341941_PlaylistManager.isLoading(this)) {
            // Expandable lists go through the manager: PLAYLIST_LOADED adopts the file, and
            // PLAYLIST_NOT_LOADED (missing or older than the age limit) triggers expandPlaylist.
            // The answer arrives in PlaylistManagerReceiver once onStart has registered it.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio341941_track_types,
                    R.array.Audio341941_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;

                /**
                 * Reload right away when track info is being shown or fetched, otherwise
                 * only when the saved playlist is older than 24 hours.
                 */

                long expiredAgeMsecs;

                if (showingTrackInfo || fetchInfo) {
                    expiredAgeMsecs = 0;
                }
                else {
                    expiredAgeMsecs = 60 * 60 * 24 * 1000;  // 24 hours
                }
                // The age limit is in milliseconds: 60 * 60 * 24 * 1000 = 86,400,000. Zero asks
                // for a reload whatever the file's age.
                loadPlaylistFile(expiredAgeMsecs);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays.
                // Shuffle and repeat come from preferences, and the id is the class name, the same
                // id expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio341941/playlist_818603_702461_341941";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio341941_track_files,
                        R.array.Audio341941_track_titles,
                        R.array.Audio341941_track_descriptions,
                        R.array.Audio341941_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                refreshAdapter();
            }
        } else {
            // Only on first creation is expandability computed here; on recreation the saved
            // PlaylistIsExpandable and NeedRefreshAction values stand.
            if (savedInstanceState == null) {
                // Called for the first time.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio341941_track_types,
                        R.array.Audio341941_track_files);
                needsRefreshAction = playlistExpandable;
            }

            // An expansion already running gets its spinner, or a pending spinner request if the
            // menu is not built yet.
            if (Audio341941_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Mirrors playback broadcasts into the control bar. Every action is ignored while the service
     * holds a different playlist, so another list playing elsewhere never drives this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.ixrovo.myapp.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixrovo.myapp.extra.STATE");

                intent.getIntExtra("com.ixrovo.myapp.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the exact name of a PlayerState constant: Enum.valueOf
                // throws on a null or unknown name.
                AudioService.PlayerState audioState = AudioService.PlayerState.valueOf(state);

                switch (audioState) {
                    // Preparing shows the pause button and restarts the bar at 0:00 before any
                    // position update arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Playing re-reads duration, position and title from the service and schedules
                    // the once-a-second updater.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused keeps the play button visible and starts flashing the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // On Stopped the title is blanked unless it already reads no_track. Example:
                    // statusText "Song A" becomes "", but statusText equal to no_track is left as
                    // it is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null) {
                            if (! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                }

                // Rows show per-track play state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixrovo.myapp.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is null, as it is after onStop until
                // updatePlaybackUi or the Stopped case looks it up again.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixrovo.myapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.ixrovo.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. Otherwise, while the service is Stopped
                // and the title is not no_track, the text is replaced by "" so a stopped player
                // shows no stale track name.
                String nowPlaying = intent.getStringExtra("com.ixrovo.myapp.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null) {
                            if (! statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.ixrovo.myapp.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.ixrovo.myapp.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.ixrovo.myapp.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * A true argument counts only if the service holds this playlist. Exactly one of the play and
     * pause buttons is then visible: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing;

        if (isPlaying) {
            isPlaying = isPlayingCurrentPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The player type is refreshed on each start. The bind intent carries the START action and
     * player type 0.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind already issued, but not yet connected, is not repeated.
        if (! serviceBound) {
            if (! serviceBinding) {
                serviceBinding = true;

                Intent intent = new Intent("com.ixrovo.myapp.audio.action.START",
                        null, this,
                        AudioService.class)
                        .putExtra("com.ixrovo.myapp.extra.PLAYER_TYPE", 0);
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            }
        }

        // The three receivers are registered with LocalBroadcastManager, so only broadcasts sent
        // inside this process reach them.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixrovo.myapp.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixrovo.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixrovo.myapp.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixrovo.myapp.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixrovo.myapp.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixrovo.myapp.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixrovo.myapp.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixrovo.myapp.Audio341941.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixrovo.myapp.Audio341941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixrovo.myapp.Audio341941.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixrovo.myapp.Audio341941.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixrovo.myapp.Audio341941.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs with whatever audioService holds now. If it is still null the bar shows the idle
        // state until onServiceConnected repaints it.
        updatePlaybackUi();
    }


    /**
     * Applies playlist manager results. LOADED and EXPANDED both adopt the manager's current
     * playlist with the preferred modes, NOT_LOADED starts an expansion, and an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixrovo.myapp.Audio341941.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist yet, or holds the same playlist as the one being replaced.
                boolean playing = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // The preferred modes override whatever the loaded file carried, so the toggles
                // keep the user's last choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio341941_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced first so the loaded copy carries the current track.
                    // The adapter is then pointed at it, and the list is saved back through the
                    // manager.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    // When the service was on this list, or had none, it is switched to the new
                    // instance and told to start from position 0.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null
                            && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.ixrovo.myapp.Audio341941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // NOT_LOADED means the file was missing or older than the age limit, so the list
                // is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.ixrovo.myapp.Audio341941.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.ixrovo.myapp.Audio341941.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as the LOADED case, without savePlaylist: expandPlaylist already
                // asked the manager to save after expanding.
                boolean playing = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                            || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio341941_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden whether or not a playlist came back.
                hideRefreshItem();
            }
            else if ("com.ixrovo.myapp.Audio341941.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.ixrovo.myapp.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // changes the screen, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Carries playback position from the service's current playlist onto a freshly loaded one,
     * then hands it to the service. It does nothing without a service or a loaded list.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist old = audioService.getPlaylist();
            if (old != null) {
                // Playlist.ensureInitialized runs only when the service already held a playlist.
                Playlist.ensureInitialized();

                // When the playlist has been loaded, check to make sure the current
                // track is marked as such.
                if (! old.isEqualTo(playlist)) {
                    // If the service is on a different playlist, it is left alone and the loaded
                    // list is not given to it.
                    if (! old.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // The old current index is kept if it still names the service's current item.
                    // Otherwise the item is searched in the loaded list by identity, then by url,
                    // and -1 means not found.
                    int position = old.currentIndex();
                    // Example: old index 2 holds the service's current item, so the loaded list is
                    // also set to index 2. If it did not, and the item is at index 5 of the loaded
                    // list, index 5 is used.
                    if (position == -1
                            || ! AudioItem.areSame(old.getItem(position), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            position = loadedPlaylist.indexOf(audioItem);
                            if (position == -1) {
                                position = loadedPlaylist.indexOfUrl(audioItem.url);
                            }
                        }
                        else {
                            position = -1;
                        }
                    }
                    // An invalid result, including -1, leaves the loaded list's own current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(position)) {
                        loadedPlaylist.setCurrentIndex(position);
                    }
                }

                // The loaded copy takes over the service's player state so rows draw correctly.
                loadedPlaylist.playerState = audioService.getState();
            }
            // Reached whether or not the service already had a playlist, so a service with none
            // gets this one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Asks the manager to write the activity's playlist to Audio341941_playlist.json. The playlist
     * itself is passed through the manager's static setCurrentPlaylist before the service starts;
     * only the filename goes in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixrovo.myapp.Audio341941.PlaylistManager.action.SAVE",
                null, this,
                Audio341941_PlaylistManager.class)
                .putExtra("com.ixrovo.myapp.PlaylistManager.extra.FILENAME",
                        "Audio341941_playlist.json");
        Audio341941_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a rebuild of the playlist from the four resource arrays. The extras carry their
     * resource ids, the target file and a save-after flag. The manager is seeded with an
     * expander-built list that has this screen's folder, modes and id, and the spinner is shown
     * until EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixrovo.myapp.Audio341941.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio341941_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio341941/playlist_818603_702461_341941";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist loadedPlaylist = expander.build();
        Audio341941_PlaylistManager.setCurrentPlaylist(loadedPlaylist);

        intent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio341941_track_files);

        intent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio341941_track_titles);

        intent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio341941_track_descriptions);

        intent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio341941_track_types);

        intent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.FILENAME",
                "Audio341941_playlist.json");
        intent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        showRefreshItem();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixrovo.myapp.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.ixrovo.myapp.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Points the recycler at the current playlist, creating the adapter once and then swapping its
     * playlist. It restores the saved scroll row, then handles a pending autoplay or refresh start
     * once the service is connected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio341941));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is private to this activity and holds the "listIndex" row that
        // savePlaylistState writes. The modes live in the separate file from getPrefs.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null
                && audioService != null) {
            // The requested track plays only when the service is stopped, or paused on a
            // different playlist. It is then consumed so it fires once.
            if (autoPlayTrack >= 0) {
                // Example: the service is paused on this same playlist, so playing is true and the
                // requested track does not interrupt it; autoPlayTrack is still reset to -1.
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && ! playing)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending refresh there is nothing to start, and the method returns
                // before touching the flag.
                if (! needsPlaylistRefresh) {
                    return;
                }
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && ! playing)) {
                    playTrackAt(0);
                }
            }
            needsPlaylistRefresh = false;
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED if the file exists and is younger than maxAgeMsecs,
     * otherwise with PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAgeMsecs) {
        Intent intent = new Intent("com.ixrovo.myapp.Audio341941.PlaylistManager.action.LOAD",
                null, this,
                Audio341941_PlaylistManager.class)
                .putExtra("com.ixrovo.myapp.PlaylistManager.extra.FILENAME",
                        "Audio341941_playlist.json")
                .putExtra("com.ixrovo.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMsecs);
        startService(intent);
    }

    /**
     * Starts the track at position. The playlist index is moved first, then the item is read from
     * the adapter; a null item stops here with only the index changed. The service gets the
     * playlist and a play intent naming the index.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item == null) {
            return;
        }

        if (audioService != null) {
            // Play-on-load is cleared because the explicit play intent below starts playback.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayOnLoad(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this,
                    audioService.getClass())
                    .putExtra("com.ixrovo.myapp.extra.TRACK_INDEX", position);

            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // When not bound yet, the same intent is used to bind, and the UI is repainted from
            // onServiceConnected instead of here.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Negative positions, as reported for rows no longer in the adapter, are ignored.
     */
    @Override
    public void onItemClick (int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected decodes. The ringtone entry also needs telephony.
     * onContextItemSelected also handles groups 11 to 19.
     */
    @Override
    public void onCreateContextMenu (ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        if (! playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled) {
            if (hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the row position set in onCreateContextMenu; -1 marks an entry this screen
     * did not add, which goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLive();
                    // pendingItem is set before showDialog so onPrepareDialog of the progress
                    // dialog starts the fetch for it.
                    pendingItem = audioItem;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Groups 1 to 3 need permission to write system settings first. Without it,
                    // the request is parked and the user is sent to the settings screen.
                    if (canWriteSettings()) {
                        startRingtoneAction(1, position);
                    }
                    else {
                        requestSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneAction(2, position);
                    }
                    else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneAction(3, position);
                    }
                    else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;

            // Shares a line about the chosen row as plain text. A missing item or playlist shows a
            // toast and no chooser.
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppNameResolver.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Download and play, for downloadable, non-live items. It builds a play intent for the
            // row wrapped in a PendingIntent, so playback starts when the download finishes, plus
            // a second PendingIntent that reloads the playlist file.
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLive()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so
                        // intents from earlier requests are not matched and reused.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.ixrovo.myapp.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ixrovo.myapp.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ixrovo.myapp.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixrovo.myapp.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixrovo.myapp.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio341941_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixrovo.myapp.extra.TITLE", title);
                        }

                        // The load intent lets the play request bring the saved playlist file back
                        // if needed.
                        Intent loadIntent = Audio341941_PlaylistManager.createLoadIntent(this,
                                "Audio341941_playlist.json");
                        playIntent.putExtra("com.ixrovo.myapp.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // The bound cache service takes the request directly; otherwise the
                            // same request goes to AudioCacheService as a DOWNLOAD intent with
                            // autoplay on.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.url, false, true, autoplayIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.ixrovo.myapp.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixrovo.myapp.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.ixrovo.myapp.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixrovo.myapp.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case 12:
                // Download
                if (playlist != null) {
                    // Plain download: same eligibility as group 11, with autoplay off.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.ixrovo.myapp.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.ixrovo.myapp.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.ixrovo.myapp.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    // Cancelling needs the bound cache service; without it the case breaks out and
                    // the final return still reports the item as handled.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;

            // Groups 14 and 15 both start the row's track.
            case 14:
            case 15:
                playTrackAt(position);

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service holds.
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 18:
                // Clear progress
                if (audioService != null && playlist != null) {
                    // The progress reset seeks the service to 0 when the row is the one playing,
                    // and zeroes the stored progress through the cache service when it is bound.
                    // The list is redrawn only if something was reset.
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        reset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                // Delete cached file
                if (playlist != null) {
                    // Deletes the cached copy, directly through the bound cache service or with a
                    // DELETE intent otherwise.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.ixrovo.myapp.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.ixrovo.myapp.extra.FROM_URI", audioItem.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above that breaks out of the switch, whether or not it acted, still
        // reports the item as handled.
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Otherwise a phone type of
     * PHONE_TYPE_NONE means no telephony, which hides the ringtone entry and blocks setting a
     * ringtone.
     */
    private boolean hasTelephony() {
        boolean telephonyFound;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            telephonyFound = true;
        } else {
            telephonyFound = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return telephonyFound;
    }

    /**
     * True whenever the service holds this playlist, whatever its play state. This is the test
     * that gates broadcast handling and service-side controls.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null && playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * False for a missing cache service or an empty path; otherwise checks that the file at the
     * cache path exists on disk.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Fills the track info view each time the dialog is shown. The title falls back to
     * track_has_no_title. Artist, album, year, stream status and description each hide their
     * heading, divider and text when empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Without showingTrackInfo or an inflated view, the dialog is shown as the framework
            // restored it.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView;

            // Set the title
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String title = "";

                if (trackInfoTitle != null) {
                    if (trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                }

                if (title.length() == 0) {
                    title = getString(R.string.track_has_no_title);
                }

                textView.setText(title);
            }

            View heading;
            View line;

            // Set the artist
            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            // Set the album
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            // Set the year
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() == 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            // Set the stream status
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            // Set the description
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the description text has been laid
                    // out; scrolling immediately would clamp to the old content height.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Preparing the progress dialog starts the fetch. A re-shown dialog with no
            // pendingItem has nothing to wait for, so its removal is posted to run after the
            // current prepare call.
            if (pendingItem != null) {
                cacheTrackInfo(pendingItem);
            } else {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * True only for a non-null url that differs from lastHtml.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * Chooses how to fetch details. A live item with a new url goes to RemoteInfoTask, and one
     * already seen is shown with empty stream info. An asset is opened from the app's assets for
     * AssetInfoTask. Anything else goes to FileInfoTask with its url.
     */
    private void cacheTrackInfo(final AudioItem item) {
        if (item.type.isLive()) {
            if (isNewHtml(item.url)) {
                pendingItem = item;
                RemoteInfoTask task = new RemoteInfoTask(new SourceSelectionListener(this, item));
                pendingTask = task;

                task.execute(new String[]{item.url});
            }
            else {
                showTrackInfo(item, StreamInfo.empty());
            }
        } else {
            pendingItem = item;
            if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(new TrackInfoListener(this, item));
                pendingTask = task;
                try {
                    String filename = item.url;
                    // Asset paths are relative to the playlist folder. Example: folder
                    // "Audio341941/playlist_818603_702461_341941" and url "song.mp3" open
                    // "Audio341941/playlist_818603_702461_341941/song.mp3"; with a null or empty
                    // folder the url is used as is.
                    String folder = playlist.folder;
                    if (folder != null && !"".equals(folder)) {
                        filename = (folder + "/") + filename;
                    }
                    task.execute(getAssets().openFd(filename));
                } catch (IOException e) {
                    e.printStackTrace();
                    pendingTask = null;
                    pendingItem = null;
                    if (uiHandler != null) {
                        uiHandler.post(new ShowTrackInfoRunnable(this, item));
                    }
                }
            }
            else {
                FileInfoTask task = new FileInfoTask(new TrackInfoListener(this, item));
                pendingTask = task;

                task.execute(new String[]{item.url});
            }
        }
    }

    /**
     * Finishes a fetch: it clears the pending task and item, then on the main thread replaces the
     * spinner with the info dialog. Artist, album and year are always empty from here, and the
     * description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    if (info != null) {
                        // StreamInfo.empty() is compared by identity as a no-data marker. Only
                        // real info adds the song line and the stream status block.
                        if (info != StreamInfo.empty()) {
                            String songTitle = info.getSongTitle();
                            String separator = System.getProperty("line.separator");
                            // Example: item title "Radio" and song title "Tune" give "Radio", two
                            // line separators, then "Tune"; an empty song title leaves just
                            // "Radio".
                            if (songTitle.length() > 0) {
                                trackInfoTitle = item.title + separator + separator + songTitle;
                            }
                            else {
                                trackInfoTitle = item.title;
                            }
                            // A nonzero status picks the online string. The following lines give
                            // current and unique listeners, peak, maximum and bitrate, each
                            // separated by the platform line separator.
                            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + separator + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + separator + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + separator + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                        } else {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        isNewHtml(item.url);
                        return;
                    }
                    // A null info shows the item's title and description with every other section
                    // hidden.
                    trackInfoTitle = item.title;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Creates the two managed dialogs. The info dialog inflates a new view each time it is created
     * and keeps it in trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo, so a later rotation
                                // does not reopen the dialog.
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

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the running task and removes the dialog,
                        // so the next request creates a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Handles the control bar. Play, pause and stop are sent to the service as intents. Previous
     * and next go to the service when it holds this list, otherwise they just move the local
     * index. Shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        Intent intent;

        switch (id) {
            case R.id.play:
                // The service is given this playlist first, so Play always starts this list, at
                // its current index or at 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(),
                            null, this,
                            audioService.getClass())
                            .putExtra("com.ixrovo.myapp.extra.TRACK_INDEX",
                                    playlist != null ? playlist.currentIndex() : 0)
                            .putExtra("com.ixrovo.myapp.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // When the service is elsewhere, previous and next only move the highlighted
                    // row; nothing starts playing.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceCause.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Parks the request, then asks the user to open the system write-settings screen. Declining or
     * cancelling clears the parked request; accepting returns through onActivityResult with
     * request code 50.
     */
    private void requestSettingsPermission(final int requestId, final int index) {
        pendingPermRequest = requestId;
        pendingPermIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" URI opens the settings entry for this
                                // application's package.
                                intent.setData(Uri.parse("package:com.ixrovo.myapp"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingPermIndex = -1;
                                break;
                        }
                    }
                },
                // Cancel
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermIndex = -1;
                    }
                }
        );
    }

    /**
     * Runs a ringtone request once external storage can be written. The request code (1 ringtone,
     * 2 notification, 3 alarm) doubles as the permission request code, so
     * onRequestPermissionsResult can tell which type to set.
     */
    private void startRingtoneAction(int requestCode, final int index) {
        pendingPermRequest = requestCode;
        pendingPermIndex = index;

        // With the permission already granted, the type is set at once and the parked request is
        // cleared. Otherwise the rationale dialog is shown first when the platform asks for it,
        // and the system prompt follows.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                        // Listener
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingPermRequest when the button is pressed,
                                        // which still holds the request code stored above.
                                        ActivityCompat.requestPermissions(Audio341941.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEUTRAL:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermRequest = -1;
                                        pendingPermIndex = -1;
                                        break;
                                }
                            }
                        },
                        // Cancel
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermRequest = -1;
                                pendingPermIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermRequest = -1;
            pendingPermIndex = -1;
        }
    }

    /**
     * The same listener serves OK and Cancel, so callers switch on the button id; cancelling by
     * back or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dialog =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create();

        dialog.show();
    }

    /**
     * Before API 23 no runtime grant exists, so writing settings is assumed allowed.
     */
    private boolean canWriteSettings() {
        boolean has = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if (! Settings.System.canWrite(this)) {
                has = false;
            }
        }
        return has;
    }

    /**
     * Request code 50 is the write-settings screen. If permission is now granted and a request is
     * parked, startRingtoneAction runs it, possibly asking for storage next; if not granted, the
     * parked request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermRequest != -1
                            && pendingPermIndex != -1) {
                        startRingtoneAction(pendingPermRequest, pendingPermIndex);
                    }
                }
                else {
                    pendingPermRequest = -1;
                    pendingPermIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Codes 1 to 3 come from startRingtoneAction. An empty result array, as when the prompt is
     * dismissed, is treated as denial. Every code clears the parked request at the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 1:   // Fall-through
            case 2:   // Fall-through
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switch (requestCode) {
                        case 1:
                            setAsRingtone(pendingPermIndex, RingtoneManager.TYPE_RINGTONE);
                            break;

                        case 2:
                            setAsRingtone(pendingPermIndex, RingtoneManager.TYPE_NOTIFICATION);
                            break;

                        case 3:
                            setAsRingtone(pendingPermIndex, RingtoneManager.TYPE_ALARM);
                            break;
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermRequest = -1;
        pendingPermIndex = -1;
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is captured only while the info
     * dialog is up, and pendingItem only while a fetch is in flight.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startRefreshWhenReady);

        outState.putBoolean("NeedRefreshAction", needsRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Share becomes an always-shown action when enabled, otherwise it is removed. The refresh item
     * is kept only when needsRefreshAction is set, and a spinner requested before the menu existed
     * is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needsRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startRefreshWhenReady) {
                showRefreshItem();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio items that match the stored modes, with repeat defaulting to the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem radioItem = shuffleMenu.findItem(id);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem radioItem = repeatMenu.findItem(id);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Stop and share act on the service, refresh saves the list position
     * and re-expands the playlist, and the mode items update the stored modes. The shuffle items
     * and the repeat items without a playlist leave itemProcessed false, so their result comes
     * from the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemProcessed = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                itemProcessed = true;
                break;

            case R.id.refresh:
                savePlaylistState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                itemProcessed = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemProcessed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemProcessed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemProcessed = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemProcessed = true;
                break;

            // Share text comes from the service when it has media. "Listening to" the now-playing
            // text is used unless that text is empty or no_track, and a remote item's url is
            // appended. Without media the playlist's current item is used. An empty result falls
            // back to "listening to" the app name.
            case R.id.share:
                String message = "";

                // Example: now-playing text "Tune" and a remote current item with url u give the
                // listening_to text for "Tune", a space, then u.
                if (audioService != null && audioService.hasMedia()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null) {
                        if (nowPlaying.length() > 0) {
                            if (!nowPlaying.equals(getString(R.string.no_track))) {
                                message = getString(R.string.listening_to, nowPlaying);
                            }
                        }
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + current.url;
                    }
                }
                else {
                    if (playlist != null
                            && playlist.currentIndex() != -1) {
                        message = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);

                itemProcessed = true;
                break;
        }

        if (itemProcessed) {
            itemProcessed = true;
        } else if (super.onOptionsItemSelected(item)) {
            itemProcessed = true;
        }

        return itemProcessed;
    }

    /**
     * Builds the share line for one item. Example: title "Tune", album "A", artist "B", year
     * "1999" give "Tune (A, B, 1999)"; title only gives "Tune"; a remote item appends a space and
     * its url; a missing title uses the url alone. The result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = title + " (";
                    if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (hasArtist) {
                            nowPlaying = nowPlaying + ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlaying = nowPlaying + year;
                    }
                    nowPlaying = nowPlaying + ")";
                }
                else {
                    nowPlaying = title;
                }

                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.url;
                }
            }
            else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * The list position and player state are saved on every pause, so they survive even if the
     * activity is killed while stopped.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingConfig = false;
    }

    /**
     * Stores the first fully visible row (-1 when none is fully visible, stored as 0) for
     * refreshAdapter to scroll back to, and the playlist's player state name and current index.
     * commit writes synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * For expandable lists, coming back re-runs the manager step the status reports. EXPANDED
     * re-expands; SAVED reloads the file only if it has aged past the limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resumeAds();

            PlaylistStatus status = Audio341941_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else {
                if (status == PlaylistStatus.SAVED) {
                    // Reload the saved playlist only if it is older than 24 hours.
                    long expiredAgeMsecs = 1000 * 60 * 60 * 24;
                    // 1000 * 60 * 60 * 24 = 86,400,000 milliseconds.
                    loadPlaylistFile(expiredAgeMsecs);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Tears down what onStart set up. The list is saved unless a save is running, the sync task is
     * cancelled, the service is unbound, receivers are unregistered, cached views are dropped and
     * the spinner is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (! Audio341941_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending is undone too; unbinding resets both binding flags so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so the next lookups find the current layout's views.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * A fetch still running is cancelled so its listener does not post into a destroyed activity.
     * audioService is released.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Repaints the control bar from the service. The seek bar is looked up afresh each time and
     * enabled only while the service holds this playlist. The max, elapsed time, total time and
     * title come from the service when it has media, and the per-second updater is scheduled while
     * playing.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasMedia()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed from the service when no title view is cached yet, or
                    // when the title is empty of a track (null or no_track). A title set by an
                    // error broadcast therefore survives.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String formatted = "0:00";
                    int position = audioService.getPosition();
                    // A position or duration of -1 from the service shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        formatted = TimeFormat.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(formatted);

                    String total = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        total = TimeFormat.format(duration);
                    }
                    setTotalTime(total);

                    if (audioService.isPlaying()) {
                        // Wait 1 second for the next update
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each repaint. Only user drags seek, and only when
                // the service holds this playlist; the elapsed label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar b, int position, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(position);
                                }
                                setCurrentTime(TimeFormat.format(position));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar b) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar b) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // With no service, or the service on another list, the bar shows an idle, disabled
                // state with no_track as title.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the flashing only once the time view has been cached, and then forces it visible so it
     * never stays hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio341941_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Background check that reconciles cache records with files on disk and with playback. Stored
     * items whose file vanished are unmarked, finished downloads are marked stored or reset,
     * queued items are started when online, and play states are set for the current track. The
     * result is whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute: doInBackground reads the playlist and services through
         * it.
         */
        Audio341941 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Read once per run, so queued downloads are started only if the network was
                // available at the start.
                boolean isOnline = NetworkState.isNetworkAvailable();

                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, the empty item is used as the current
                    // item for matching.
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int index = 0; index < count; ++index) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem activityItem = activity.playlist.getItem(index);
                        if (activityItem != null) {
                            String url = activityItem.url;
                            boolean isCurrent = activityItem.matches(currentItem);

                            // Only urls the cache service reports as downloaded are checked
                            // against the file system.
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cached = activity.audioCacheService.getCacheItem(url);
                                if (cached.stored) {
                                    // A stored item whose file is gone is marked not stored.
                                    boolean exists = activity.cachedFileExists(cached.path);

                                    if (! exists) {
                                        activity.audioCacheService.setStored(url, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    // A not-stored record in DOWNLOADED state becomes stored if
                                    // its file exists, else falls back to NONE; either way it
                                    // counts as a change.
                                    if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = activity.cachedFileExists(cached.path);

                                        if (exists) {
                                            activity.audioCacheService.setStored(url, true);
                                        }
                                        else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cached.state;
                                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                    if (activityItem.isDownloadable()
                                            && ! activityItem.type.isLive()) {
                                        activity.audioCacheService.downloadFile(activityItem.url);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A record left in PLAYING or STREAMING for a track that is
                                    // not the service's current one is set to STOPPED.
                                    if (!playing || !isCurrent) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: playing gives
                            // STREAMING or PLAYING, paused gives PAUSED, and any other state
                            // leaves the record untouched.
                            if (playing && isCurrent) {
                                AudioCacheService audioCacheService;
                                CacheItem.CacheState state;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        audioCacheService = activity.audioCacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        audioCacheService = activity.audioCacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    audioCacheService = activity.audioCacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }
                                audioCacheService.setStatus(url, state);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service, only the file checks run; records that need no
                    // change skip the changed flag through continue.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; ++index) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem activityItem = activity.playlist.getItem(index);
                        if (activityItem != null) {
                            String url = activityItem.url;

                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cached = activity.audioCacheService.getCacheItem(url);
                                if (cached.stored) {
                                    boolean exists = activity.cachedFileExists(cached.path);

                                    if (! exists) {
                                        activity.audioCacheService.setStored(url, false);
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else {
                                    CacheItem.CacheState state = cached.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = activity.cachedFileExists(cached.path);

                                        if (exists) {
                                            activity.audioCacheService.setStored(url, true);
                                        }
                                        else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * The list is redrawn only for a run that changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean)result).booleanValue();

            if (! isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Checks run in order, each failure showing its own toast and blocking the later ones: storage
     * mounted, a playlist, a valid item, not a live stream, and telephony for ringtones. Only then
     * is SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        boolean canWrite = true;

        String state = Environment.getExternalStorageState();
        if (! Environment.MEDIA_MOUNTED.equals(state)) {
            canWrite = false;

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }

        if (canWrite && playlist == null) {
            canWrite = false;

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        AudioItem item = playlist != null && playlist.isValidIndex(index)
                ? playlist.getItem(index)
                : null;

        if (canWrite && item == null) {
            canWrite = false;

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }

        // item is non-null here whenever canWrite is still true, since the earlier check would
        // have cleared canWrite.
        if (canWrite && item.type.isLive()) {
            canWrite = false;

            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)),

                    Toast.LENGTH_LONG).show();
        }

        if (canWrite && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            if (! hasTelephony()) {
                canWrite = false;

                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
        }

        if (canWrite) {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.ixrovo.myapp.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.ixrovo.myapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.ixrovo.myapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

            startService(intent);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Reschedules itself every 1000 ms while the service reports playing. Once playback stops, the
     * chain ends until updatePlaybackUi schedules it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    String formatted;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        formatted = TimeFormat.format(position);
                        setCurrentTime(formatted);
                    }
                    else {
                        // A position of -1 is passed to the SeekBar, which clamps progress to its
                        // range, and the label shows "0:00".
                        seekBar.setProgress(position);
                        formatted = "0:00";
                        setCurrentTime(formatted);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The time labels are looked up once and cached; a missing view is skipped.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it active. SEQUENTIAL and any other mode reset the
     * icon and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator == null) {
            // Optional
            return;
        }
        switch (mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, then repaints,
     * stores the mode under "PLAYLIST_MODE" and shows message if given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        Playlist listPlaylist = null;
        Playlist servicePlaylist = null;

        if (playlist != null) {
            listPlaylist = playlist;
            listPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                listPlaylist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled on its own only when there is no activity list or
                // hasSameTracks reports a difference.
                if (listPlaylist == null ? true : !servicePlaylist.hasSameTracks(listPlaylist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored "PLAYLIST_MODE" wins, defaulting to SEQUENTIAL. The value must be a ShuffleMode
     * name, since valueOf throws otherwise. The playlist, the service and SEQUENTIAL are consulted
     * in turn only when no preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
     * the active tint, and ALL_TRACKS the plain icon with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator == null) {
            // Optional
            return;
        }
        switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(Audio341941.this.activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Pushes the mode to the service and the playlist, repaints, stores it under "REPEAT_MODE" and
     * shows message if given.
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
     * Reads "REPEAT_MODE" with OFF as default, falling back like getShuffleMode when no
     * preferences are available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * A named file, separate from the activity-private getPreferences file that holds the scroll
     * position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixrovo.myapp.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the title view is missing, so later comparisons still
        // see it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * startRefreshWhenReady stays true when the menu item does not exist yet, so onCreateOptionsMenu
     * can show the spinner once the item is created.
     */
    private void showRefreshItem() {
        boolean hidden = true;
        if (refreshItem != null) {
            hidden = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        startRefreshWhenReady = hidden;
    }

    /**
     * Collapses the spinner if the item exists and drops any pending request, so a later
     * onCreateOptionsMenu does not show it.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startRefreshWhenReady = false;
    }

    /**
     * onServiceConnected repaints the bar and resumes flashing if paused. It then reconciles
     * playlists: an empty service gets this list, and a service on the same list lends its
     * instance to the activity and adapter. Finally it starts an autoplay or refresh track and
     * repaints the indicators.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; a null result leaves audioService
            // null and skips the steps below.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null
                    && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service playlist means the service has nothing queued yet.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has nothing queued, so it takes this list without starting
                    // playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Sharing the service's instance keeps the highlighted row in step with what
                    // the service plays.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Here the autoplay track starts whatever the service is doing, unlike
                // refreshAdapter, which waits for a stopped service or one paused on another list.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    needsPlaylistRefresh = false;
                }
                else if (needsPlaylistRefresh) {
                    playTrackAt(0);
                    needsPlaylistRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag drops; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Sets the cache service's current file to "audio_cache.dat" and asks it to load
     * "Audio341941_cache.dat" if it is missing.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfMissing("Audio341941_cache.dat");
        }

        // Clears the bound flag and forgets currentDialogTask; audioCacheService keeps its
        // reference.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            currentDialogTask = null;
        }
    };

}
