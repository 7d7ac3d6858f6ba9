/*
 * Audio screen for one bundled playlist. It asks Audio369083_PlaylistManager to load the saved
 * list, expands the list from resource arrays when none is loaded, and redraws as the manager's
 * local broadcasts arrive. It binds AudioService from onStart to onStop and mirrors the player's
 * state in the controls only while the player holds this list. A track info request goes through
 * progress dialog 3, whose preparation starts a lookup task, and ends in dialog 2. Dialog 2 is
 * filled from shared track fields that helper classes write and that survive recreation through
 * the saved state.
 */
package com.ixrovo.myapp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * Audio screen whose playlist is loaded, expanded and saved by Audio369083_PlaylistManager. A tap
 * plays a track through AudioService; the track info dialog is filled by the
 * Audio369083_TrackInfo* classes.
 */
public class Audio369083 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Prefixes for the manager's intent actions, broadcasts and extras; a name such as "LOAD" or
     * "ERROR" is appended to each.
     */
    private static final String ACTION = "com.ixrovo.myapp.Audio369083.PlaylistManager.action.";
    private static final String BROADCAST = "com.ixrovo.myapp.Audio369083.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.ixrovo.myapp.PlaylistManager.extra.";
    private static final String FILENAME = "Audio369083_playlist.json";
    /**
     * The context menu group id that marks the track info entry, so onContextItemSelected can tell
     * it apart from other entries.
     */
    private static final int TRACK_INFO_CATEGORY = 6;

    // Written by the Audio369083_TrackInfo* classes and Audio369083_TrackSelectionListener.
    volatile String lastBadHtml;
    /**
     * The track fields hold the text for dialog 2; an empty or null field hides that row.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    boolean showingTrackInfo;

    private Playlist playlist;
    private AudioService audioService;
    private RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    private boolean refreshing;
    private View trackInfoView;
    private TrackInfoTask trackInfoTask;
    private AudioItem trackInfoItem;
    /**
     * Created on the thread that builds the activity, so posted runnables run on the main thread
     * after the current dialog call returns.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private Blinker blinker;
    private SeekBar seekBar;
    private TextView currentTime;

    /** Moves the seek bar and the elapsed time once a second while this screen's list plays. */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The update is skipped when the player holds another list or is unbound, which ends
            // the loop.
            if (isPlayingPlaylist()) {
                int position = audioService.getPosition();
                seekBar.setProgress(position);
                currentTime.setText(TimeFormat.format(position));
                // The update reschedules itself every 1000 ms only while playing, so after a pause
                // it runs once and stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is read as a ServiceBinder that holds a reference to the service; the
            // controls are refreshed as soon as it is reachable.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            updateControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A load and an expansion both end with the manager's list being current, so both swap
            // the adapter's list and stop the refresh spinner.
            if ((BROADCAST + "PLAYLIST_LOADED").equals(action) || (BROADCAST + "PLAYLIST_EXPANDED").equals(action)) {
                playlist = Audio369083_PlaylistManager.getLoadedPlaylist();
                ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
                hideRefreshProgress();
                updateControls();
            } else if ((BROADCAST + "PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ((BROADCAST + "ERROR").equals(action)) {
                hideRefreshProgress();
            } else {
                updateControls();
            }
        }
    };

    private boolean isPlayingPlaylist() {
        // Every control path goes through this check, so no control acts on the player while it is
        // unbound or the list is not loaded.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows the player's state when it holds this screen's list; while the tracks are the same, the
     * screen shares the player's instance, so the playing row is the marked one.
     */
    private void updateControls() {
        if (!isPlayingPlaylist()) {
            return;
        }
        // When the player's list holds the same tracks, this screen adopts the player's list so
        // that both share one current index.
        if (playlist.hasSameTracks(audioService.getPlaylist())) {
            playlist = audioService.getPlaylist();
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        ((TextView) findViewById(R.id.track_title)).setText(audioService.getNowPlayingText());
        ((TextView) findViewById(R.id.time_total)).setText(TimeFormat.format(audioService.getDuration()));
        findViewById(R.id.play).setVisibility(audioService.isPlaying() ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(audioService.isPlaying() ? View.VISIBLE : View.GONE);
        // A paused player makes the elapsed time blink; any other state stops the blinking and
        // leaves the time shown.
        if (audioService.isPaused()) {
            blinker.start();
        } else {
            stopBlinking();
        }
        seekBar.setEnabled(true);
        seekBar.setMax(audioService.getDuration());
        // Pending updates are removed before the direct run, so at most one update chain is
        // active.
        seekBar.removeCallbacks(progressUpdater);
        progressUpdater.run();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate calls setContentView(), so the layout exists before any findViewById
        // below.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio369083_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        stub.inflate();
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            findViewById(id).setOnClickListener(this);
        }
        // This screen offers no shuffle or repeat modes; the seek bar works while its list plays.
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
        currentTime = (TextView) findViewById(R.id.time_current);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The seek bar stays disabled until updateControls finds this list playing.
        seekBar.setEnabled(false);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // fromUser excludes the progressUpdater's own setProgress calls, which would
                // otherwise seek the player to where it already is.
                if (fromUser && isPlayingPlaylist()) {
                    audioService.seekTo(progress);
                    currentTime.setText(TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                currentTime.setVisibility(currentTime.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        });
        // The track fields are restored so a track info dialog rebuilt after recreation shows the
        // same text.
        if (savedInstanceState != null) {
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackGenre = savedInstanceState.getString("TrackInfoGenre");
            trackComment = savedInstanceState.getString("TrackInfoComment");
            trackPath = savedInstanceState.getString("TrackInfoPath");
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio369083));
        // A new load starts only when the manager is idle; if it is already expanding, only the
        // spinner flag is set, and the menu expands the spinner once it is created.
        if (!Audio369083_PlaylistManager.isLoadingOrExpanding(this)) {
            Intent intent = new Intent(ACTION + "LOAD", null, this, Audio369083_PlaylistManager.class);
            intent.putExtra(EXTRA + "FILENAME", FILENAME);
            // 86,400,000 ms is 24 × 60 × 60 × 1000, one day; this is passed to the manager as the
            // maximum age.
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L); // 1 day
            startService(intent);
        } else if (Audio369083_PlaylistManager.isExpanding(this)) {
            refreshing = true;
        }
    }

    /** Expands the list from the track arrays, saving it afterwards; the refresh item spins meanwhile. */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio369083/playlist_818603_702461_369083";
        // The expander's list, with its asset folder, becomes the manager's loaded list before the
        // service is asked to expand it.
        Audio369083_PlaylistManager.setLoadedPlaylist(expander.build());
        Intent intent = new Intent(ACTION + "EXPAND", null, this, Audio369083_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio369083_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio369083_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio369083_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio369083_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        // The four array ids supply each track's file, title, description and type; the list is
        // saved to FILENAME once expanded.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The flag is set even when the menu does not exist yet, so onCreateOptionsMenu can expand
        // the spinner later.
        refreshing = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Called by the broadcast receiver and by the track info helpers; it collapses the refresh
     * item back from its spinner.
     */
    void hideRefreshProgress() {
        refreshing = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
    }

    void stopBlinking() {
        blinker.stop();
        // Blinking may have stopped while the time was hidden, so it is forced visible.
        currentTime.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running; the player type extra is 0.
        bindService(new Intent("com.ixrovo.myapp.audio.action.START", null, this, AudioService.class)
                .putExtra("com.ixrovo.myapp.extra.PLAYER_TYPE", 0), audioConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addAction("com.ixrovo.myapp.broadcast.STATE_CHANGED");
        filter.addAction("com.ixrovo.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered here and unregistered in onStop, so broadcasts are handled
        // only while the screen is started.
        broadcastManager.registerReceiver(receiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(audioConnection);
        broadcastManager.unregisterReceiver(receiver);
        // Blinking and progress updates are stopped so that nothing touches the views while the
        // screen is stopped.
        stopBlinking();
        seekBar.removeCallbacks(progressUpdater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoGenre", trackGenre);
        outState.putString("TrackInfoComment", trackComment);
        outState.putString("TrackInfoPath", trackPath);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The key "LastBad7Html" must match the one read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so no callback reaches this finished
            // screen.
            trackInfoTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        refreshMenuItem = menu.add(Menu.NONE, R.id.refresh, Menu.NONE, R.string.menu_refresh);
        // A ProgressBar is the action view, so expanding the item shows a spinner;
        // SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW lets it collapse back into the item.
        refreshMenuItem.setActionView(new ProgressBar(this));
        refreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        if (refreshing) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        // false leaves the Up arrow off on this screen.
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            expandPlaylist();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(int index) {
        // Taps are ignored until the service is bound and the list is loaded.
        if (audioService == null || playlist == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The current index is set before the list is handed to the player; the play intent also
        // carries the index.
        audioService.setPlaylist(playlist);
        startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                .putExtra("com.ixrovo.myapp.extra.TRACK_INDEX", index));
    }

    @Override
    public void onClick(View view) {
        if (audioService == null || playlist == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play always starts this list's marked row, which replaces any other list the player
            // holds.
            onItemClick(playlist.currentIndex());
            return;
        }
        // Pause always goes to the player, even while another list plays.
        if (id != R.id.pause && !isPlayingPlaylist()) {
            // Another list plays: previous and next only move this list's marked row.
            if (id == R.id.prev) {
                playlist.previous();
            } else {
                // Only prev, next, play and pause have this listener and play has returned above,
                // so this branch means next.
                playlist.advance(Playlist.AdvanceCause.MANUAL);
            }
            recyclerView.getAdapter().notifyDataSetChanged();
            return;
        }
        String action = id == R.id.pause ? audioService.getPauseAction()
                : id == R.id.prev ? audioService.getPrevAction() : audioService.getNextAction();
        startService(new Intent(action, null, this, audioService.getClass()));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        AudioItem item = playlist == null ? null : playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The menu item id is the row index, which onContextItemSelected turns back into the
            // item.
            menu.add(TRACK_INFO_CATEGORY, index, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != TRACK_INFO_CATEGORY) {
            return super.onContextItemSelected(item);
        }
        // The chosen item is held until dialog 3's preparation takes it.
        trackInfoItem = playlist.getItem(item.getItemId());
        showDialog(3);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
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
            case 3: // Getting track info
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                        }
                        // Removing the dialog makes the next showDialog(3) build it anew and run
                        // onPrepareDialog again.
                        removeDialog(3);
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    /** Dialog 3 starts the lookup of the chosen track: the stream's status, or the tags of an asset or a file. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            applyTrackInfoFields();
        }
        if (id != 3) {
            return;
        }
        final AudioItem item = trackInfoItem;
        // The item is cleared once taken, so a later preparation with no new selection finds null
        // and reports the failure.
        trackInfoItem = null;
        if (item == null) {
            // The failure runnable is posted rather than run here, so dialog 3 is removed only
            // after showDialog has shown it.
            handler.post(new Audio369083_TrackInfoFailureRunnable(this));
        } else if (item.type.isLive()) {
            RemoteInfoTask task = new RemoteInfoTask(new Audio369083_TrackSelectionListener(this, item));
            trackInfoTask = task;
            task.execute(item.url);
        } else if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(new Audio369083_TrackInfoLoadCallback(this, item));
            trackInfoTask = task;
            try {
                // The asset path is the list's folder plus the item's url; for example, url
                // "a.mp3" gives "Audio369083/playlist_818603_702461_369083/a.mp3".
                task.execute(getAssets().openFd(playlist.folder + "/" + item.url));
            } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                // If the asset cannot be opened, the dialog still opens with just the title and
                // path.
                handler.post(new Audio369083_TrackInfoFallbackRunnable(this, item));
            }
        } else {
            FileInfoTask task = new FileInfoTask(new Audio369083_TrackInfoLoadCallback(this, item));
            trackInfoTask = task;
            task.execute(item.url);
        }
    }

    /** Shows a stream's status: the song on air under the title, and the server's figures as the comment. */
    void showTrackInfoDialog(AudioItem item, StreamInfo info) {
        trackInfoTask = null;
        removeDialog(3);
        String newline = System.getProperty("line.separator");
        // A song on air is put two lines below the item's title; with none, the title stands
        // alone.
        trackTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
        trackArtist = "";
        trackAlbum = "";
        trackGenre = "";
        // An identity check against StreamInfo.empty() leaves the comment blank; otherwise a
        // nonzero status reads as online, followed by lines for current, peak and max listeners
        // and for bitrate.
        trackComment = info == StreamInfo.empty() ? "" : getString(info.status != 0
                ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                + getString(R.string.metadata_bitrate, info.bitrate);
        trackPath = item.url;
        applyTrackInfoFields();
        showingTrackInfo = true;
        stopBlinking();
        showDialog(2);
    }

    /** Fills the track info view from the track fields; an empty field hides its row. */
    void applyTrackInfoFields() {
        // Before dialog 2 is first built there is no view; the fields are applied when
        // onPrepareDialog runs.
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackTitle == null
                || trackTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackTitle);
        showRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
        showRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
        showRow(R.id.genre_heading, R.id.genre_line, R.id.genre_text, trackGenre);
        showRow(R.id.comment_heading, R.id.comment_line, R.id.comment_text, trackComment);
        showRow(R.id.path_heading, R.id.path_line, R.id.path_text, trackPath);
        // This screen's fields have no year, stream or description rows.
        showRow(R.id.year_heading, R.id.year_line, R.id.year_text, null);
        showRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, null);
        showRow(R.id.description_heading, R.id.description_line, R.id.description_text, null);
    }

    private void showRow(int heading, int line, int text, String value) {
        // Null and empty both hide the heading, the divider line and the text, but the text is
        // still set.
        int visibility = value == null || value.length() == 0 ? View.GONE : View.VISIBLE;
        trackInfoView.findViewById(heading).setVisibility(visibility);
        trackInfoView.findViewById(line).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(text);
        textView.setText(value);
        textView.setVisibility(visibility);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // This runs from onPostCreate after onCreate has inflated the controls, so they take the
        // toolbar's colour.
        findViewById(R.id.music_controls).setBackgroundColor(color);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // false keeps the base class from colouring the status bar.
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio369083_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isParentReachable() {
        return false;
    }
}
