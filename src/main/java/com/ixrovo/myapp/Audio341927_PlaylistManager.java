/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a
 * field and in private SharedPreferences through setStatus, so static helpers such as readStatus
 * and isLoadingOrExpanding can answer from any component without the service instance. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE then work on, so
 * a LOAD or setCurrentPlaylist must come first. CANCEL is acted on in onStartCommand on the main
 * thread, which sets the cancelled flag and cancels the running loader or expander.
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

public class Audio341927_PlaylistManager extends IntentService {

    /**
     * Static so it outlives one service run: the service stops once its queue is empty, yet a
     * later EXPAND or SAVE reads the playlist loaded earlier.
     */
    private static Playlist currentPlaylist;

    /**
     * volatile because onStartCommand and onDestroy run on the main thread and touch these while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent in onStartCommand and never reset in this class, so it affects
     * every later intent handled by this instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast send its
     * name, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio341927_PlaylistManager() {
        super("Audio341927_PlaylistManager");
    }
    
    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist of any
     * age loads; an intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.ixrovo.myapp.Audio341927.PlaylistManager.action.LOAD", null, context, Audio341927_PlaylistManager.class);
        intent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns the built playlist, or null when the load is cancelled, fails, finds no file or
     * finds a copy that is too old; each failure except a plain cancel sets its own status, and a
     * cancel leaves LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        loader = new Playlist.PlaylistLoader();
        if (loader == null)
        {
            return null;
        }
        Playlist playlist = null;

        try {
            long startTime = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasError())
            {
                if (loader.hasError())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // Example: stored at 1,000 and loaded at 86,401,001 gives 86,400,001 ms, one more than
            // the one-day default, so the result is STALE; a negative value means the stored time
            // is in the future and also counts as stale.
            long timeElapsed = startTime - loader.timestamp; // age of the stored playlist
            if (maxAgeMillisecs > 0L && (timeElapsed < 0 || timeElapsed > maxAgeMillisecs))
            {
                // Playlist is stale
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent sends the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
            
        } catch (FileNotFoundException e) {
            // FileNotFoundException must be caught before IOException because it is a subclass;
            // the reverse order does not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;

    }
    
    /**
     * Reads the value setStatus persisted, or UNKNOWN when nothing is stored; a stored string that
     * is not a constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.ixrovo.myapp.Audio341927.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Action and broadcast names used by this service begin with this prefix.
     */
    public static String getActionPrefix() { return "com.ixrovo.myapp.Audio341927.PlaylistManager."; }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio341927_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast; otherwise a loader built around the playlist writes it, and success sends
     * PLAYLIST_SAVED carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent saveIntent = new Intent();
            saveIntent.setAction("com.ixrovo.myapp.Audio341927.PlaylistManager.broadcast.PLAYLIST_SAVED");
            saveIntent.addCategory("android.intent.category.DEFAULT");    
            saveIntent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(saveIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * commit writes synchronously, so once this returns, readStatus in another component using the
     * same preferences file sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.ixrovo.myapp.Audio341927.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Filename and playlist id extras are added only when non-null, so receivers must cope with
     * either being absent; the status extra is read from the field at send time.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.ixrovo.myapp.Audio341927.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            errorIntent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            errorIntent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These checks read the persisted status rather than the field, so they work from static
     * context without a running service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The loader is left alone while saving so a save in progress is not marked cancelled; a
        // pending or running load is marked CANCELLED and a busy expander is cancelled.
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
        if (intent == null)
            return;
        String action = intent.getAction();
        if ("com.ixrovo.myapp.Audio341927.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.ixrovo.myapp.PlaylistManager.extra.FILENAME");
            // The one-day default applies only when the extra is absent; createLoadIntent always
            // sends 0.
            long maxAgeMillisecs = intent.getLongExtra("com.ixrovo.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L); // 1 day

            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        
            // Checked after loadPlaylist returns, so a cancel that arrived during the load wins
            // even when the load succeeded; the playlist is then neither stored nor broadcast.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            if (playlist != null)
            {

                if (playlist != null)
                {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.ixrovo.myapp.Audio341927.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Stored before sending so receivers of PLAYLIST_LOADED can fetch it with
                    // getCurrentPlaylist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                }
            }
            else
            {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.ixrovo.myapp.Audio341927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                // Here status is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                notLoadedIntent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(notLoadedIntent);
            }
            return;
        }
        else if ("com.ixrovo.myapp.Audio341927.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on the static currentPlaylist, so it fails with ERROR_EXPANDING unless
            // a playlist was loaded or set first.
            Playlist original = currentPlaylist;
            if (original == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            
            String playlistId = original.id;
            
            // All four string-array resource ids must be supplied; each defaults to 0 when absent,
            // and the arrays go together to addTracks.
            int filesResId = intent.getIntExtra("com.ixrovo.myapp.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.ixrovo.myapp.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.ixrovo.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.ixrovo.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            String filename = intent.getStringExtra("com.ixrovo.myapp.PlaylistManager.extra.FILENAME");
            
            // A missing filename is null, not "", so it passes this test; with the flag set,
            // savePlaylist then rejects it with ERROR_SAVING after the expansion has succeeded.
            boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.ixrovo.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            Playlist playlist;
            Resources resources;
            String[] files, titles, descriptions, trackTypes;
            
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, original.id);
                playlist = null;
                return;
            }
            else if (original != null)
            {
                resources = this.getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(original.id, original.name);
                    if (expander != null) {
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);
                        // The expander starts from the original's id and name and copies its other
                        // metadata, so the built playlist keeps the original's id with the
                        // resource tracks added.
                        expander.description = original.description;
                        expander.source = original.source;
                        expander.category = original.category;
                        expander.version = original.version;
                        expander.folder = original.folder;

                        playlist = expander
                            .addTracks(files, titles, descriptions, trackTypes)
                            .build();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            }
            else {
                playlist = null;
            }
            
            // Checked after build so that a cancel from onStartCommand during the build discards
            // the result.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            
            if (playlist != null)
            {
                
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                
                if (playlist != null)
                {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.ixrovo.myapp.Audio341927.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    // Replaced before broadcasting, as with a load, and any requested save runs
                    // only after the expanded broadcast.
                    currentPlaylist = playlist;
                    expandedIntent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(expandedIntent);
                }
                
                if (saveAfterExpanding)
                {
                    savePlaylist(playlist, filename);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if ("com.ixrovo.myapp.Audio341927.PlaylistManager.action.SAVE".equals(action))
        {
            // SAVE writes the static currentPlaylist; savePlaylist reports a null playlist or
            // filename as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.ixrovo.myapp.PlaylistManager.extra.FILENAME"));
        }
        else if ("com.ixrovo.myapp.Audio341927.PlaylistManager.action.CANCEL".equals(action))
        {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so it can stop work that
        // onHandleIntent is doing; the CANCEL intent is still passed to super and later reaches
        // the empty CANCEL branch.
        if (intent != null && "com.ixrovo.myapp.Audio341927.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
