/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent's action, and reports each outcome as a local broadcast whose action starts
 * with the shared prefix. Every step records a PlaylistStatus both in the volatile status field
 * and in private SharedPreferences, so static helpers such as isLoading can read progress from any
 * ContextWrapper. A playlist that loads or expands successfully becomes the static
 * currentPlaylist, which later expand and save requests read, and AudioService is notified before
 * the broadcast goes out. Cancel requests are caught in onStartCommand, which flags the live
 * loader and expander that the worker checks.
 */
package com.ixrovo.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio341930_PlaylistManager extends IntentService {

    /**
     * Actions include the Audio341930 segment and extras do not, so receivers must use these exact
     * constants rather than build names from one prefix.
     */
    private static final String ACTION_PREFIX = "com.ixrovo.myapp.Audio341930.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.ixrovo.myapp.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    // Errors
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    // Broadcasting
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Every broadcast action begins with ACTION_PREFIX plus "broadcast.", so a receiver can match
     * all of them using the prefix from getActionPrefix.
     */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Set in onCreate, and every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;
    // Preferences
    private static final String PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);// Strip out the trailing dot
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives any one service instance; setCurrentPlaylist and successful loads and
     * expansions write it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only in onStartCommand and never cleared, so it stays true for every later intent this
     * instance handles. These fields are volatile because onStartCommand and onDestroy run on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the last value passed to updateStatus; broadcastError and the NOT_LOADED broadcast
     * send its name, so it must be updated before those sends.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio341930_PlaylistManager()
    {
        super("Audio341930_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent whose max age of 0 turns off the staleness check in
     * loadPlaylist; an intent without that extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio341930_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    /**
     * Returns null on any failure or cancellation, after setting the matching status; callers tell
     * these cases apart by status and by the loader's cancelled flag. The loader is kept in a
     * field so that cancel and onDestroy can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        PlaylistStatus errStatus = PlaylistStatus.UNKNOWN;
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Age is measured from the moment before loading starts, so the time spent reading
                // the file is not counted.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError())
                {
                    long age = now - loader.timestamp;
                    // A max age of zero or less turns the check off; otherwise a timestamp in the
                    // future (negative age) or one older than the limit is STALE. Example: with
                    // the 86,400,000 ms default, a file stamped 90,000,000 ms before the load has
                    // age 90,000,000 and is rejected.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        errStatus = PlaylistStatus.STALE;
                    }
                    else
                    {
                        // Only a fresh load sets FRESH and notifies AudioService here, which
                        // happens before onHandleIntent broadcasts PLAYLIST_LOADED.
                        playlist = loader.createPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasError())
                {
                    errStatus = PlaylistStatus.ERROR_LOADING;
                }
            }
            catch(FileNotFoundException e)
            {
                errStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                errStatus = PlaylistStatus.ERROR_LOADING;
            }
        }

        if (errStatus != PlaylistStatus.UNKNOWN)
        {
            updateStatus(errStatus);
        }
        return playlist;
    }

    /**
     * Reads the status stored by updateStatus and returns UNKNOWN when nothing is stored. A stored
     * name that matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = wrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS))
        {
            String enumName = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(enumName);
        }
        return status;
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Saving reuses the loader field with a loader built from the playlist, so a cancel from
     * onStartCommand reaches it too. A null playlist or a null or empty filename goes straight to
     * ERROR_SAVING and an error broadcast, and so does an IOException from save, after its stack
     * trace is printed.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean result = false;

        if (playlist != null && filename != null && !"".equals(filename))
        {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) { return; }
            try
            {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
                result = true;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        if (!result)
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each change is written with commit, which blocks until the value is stored, so a static
     * reader elsewhere sees it as soon as this returns.
     */
    private void updateStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so each caller sets the specific error status
     * first; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding(final ContextWrapper wrapper)
    {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
     * return true.
     */
    static boolean isLoading(final ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader in use while status is SAVING is left alone, so destroying the service does not
        // mark a save as cancelled; a running or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is recorded before the filename is checked, so a rejected request still
                // passes through LOADING on its way to ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Used only when the extra is absent: 24*60*60*1000 = 86,400,000 ms, which is one
                // day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 24 * /*hrs*/ 60 * /*mins*/ 60 * /*secs*/ 1000 /*msecs*/);
                // Can't do anything without a filename
                if (filename == null || "".equals(filename))
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Otherwise load the playlist
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Any of three cancel signals (the service flag, the loader or the expander) leads
                // to CANCELLED_LOADING, even when a playlist was returned.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                {
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                    else
                    {
                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers learn why nothing was loaded.
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
                else
                {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expansion appends tracks from four string-array resources to an expander seeded
                // with currentPlaylist's tracks, source, description, type and folder.
                updateStatus(PlaylistStatus.EXPANDING);
                boolean expandResult = false;
                Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;
                String parentId = null;
                if (playlist != null)
                {
                    parentId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty save filename turns saving off whatever the flag says; a null one
                    // does not, so it reaches savePlaylist and ends as ERROR_SAVING.
                    final boolean doSave = "".equals(saveFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (!cancelled && playlist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Kept in a field so that onStartCommand and onDestroy can cancel it
                            // while addTracks runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(trackTypesResId);
                                expander.tracks = playlist.tracks;
                                expander.source = playlist.source;
                                expander.description = playlist.description;
                                expander.type = playlist.type;
                                expander.folder = playlist.folder;
                                newPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    // Checked after build, so a cancel that arrives during addTracks is reported
                    // as CANCELLED_EXPANDING with the parent id instead of as a result.
                    if (expander != null && expander.isCancelled())
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentId);
                        return;
                    }
                    if (newPlaylist != null)
                    {
                        expandResult = true;
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService learns of the new playlist before the broadcast, and
                        // currentPlaylist is then replaced so that a following save or expand uses
                        // the expanded list.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null)
                        {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            playlist = newPlaylist;
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if (doSave)
                        {
                            // Status moves from EXPANDED to SAVING to SAVED or ERROR_SAVING; a
                            // failed save does not undo the expansion.
                            savePlaylist(playlist, saveFilename);
                        }
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor a playlist id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Reached with expandResult false when Resources was null or build returned null.
                if (!expandResult)
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, parentId);
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again when its inputs are valid; a null currentPlaylist
                // or an empty filename ends in ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy rather than waiting its turn.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // The cancel intent is still passed to super and queued, and onHandleIntent does
            // nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
