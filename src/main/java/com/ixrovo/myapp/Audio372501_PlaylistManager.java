/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, driven by
 * intents carrying ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE or ACTION_CANCEL. It reports each
 * outcome through a local broadcast carrying the EXTRA_* values. Every step records a
 * PlaylistStatus both in the volatile field and in private shared preferences, so the static
 * helpers can read progress from any context without a service instance. The loaded or expanded
 * playlist is kept in a static field that expand and save read, so a successful load or
 * setCurrentPlaylist must come before either. Cancel intents are acted on in onStartCommand on the
 * main thread, which flags the loader and expander the worker thread is using.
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

public class Audio372501_PlaylistManager extends IntentService {
  public static final String ACTION_PREFIX =
      "com.ixrovo.myapp.Audio372501.PlaylistManager.";

  public static final String BROADCAST_ERROR =
      ACTION_PREFIX + "broadcast.ERROR";

  public static final String BROADCAST_PLAYLIST_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

  public static final String BROADCAST_PLAYLIST_SAVED =
      ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  public static final String BROADCAST_PLAYLIST_EXPANDED =
          ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  /**
   * Handled with EXTRA_FILENAME and an optional EXTRA_MAX_AGE_MILLISECS; a missing age extra
   * defaults to one day.
   */
  public static final String ACTION_LOAD =
      ACTION_PREFIX + "action.LOAD";

  /**
   * Needs a current playlist and reads four string-array resource ids, plus EXTRA_FILENAME and
   * EXTRA_SAVE_AFTER_EXPANDING for an optional save.
   */
  public static final String ACTION_EXPAND =
          ACTION_PREFIX + "action.EXPAND";

  /**
   * Saves whatever the static current playlist holds under the name in EXTRA_FILENAME.
   */
  public static final String ACTION_SAVE = 
      ACTION_PREFIX + "action.SAVE";

  public static final String ACTION_CANCEL =
      ACTION_PREFIX + "action.CANCEL";

  public static final String EXTRA_PREFIX =
      "com.ixrovo.myapp.PlaylistManager.extra.";

  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +
      "FILES_RES_ID";

  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
          "DESCRIPTIONS_RES_ID";

  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +
          "TITLES_RES_ID";

  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
          "TRACK_TYPES_RES_ID";

  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
      "SAVE_AFTER_EXPANDING";

  /**
   * Private preference file; the status is stored under PREF_STATUS as the enum constant's name,
   * which getStatus turns back into a constant with valueOf.
   */
  private static final String PLAYLIST_MANAGER_PREFS =
      "com.ixrovo.myapp." + "Audio372501.PlaylistManager"; 

  private static final String PREF_STATUS = "STATUS";

  public static final String BROADCAST_CATEGORY =
      "android.intent.category.DEFAULT";

  /**
   * Static, so it outlives each service instance and is shared between the worker thread and
   * callers of getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a cancel intent and checked after a load and before an expansion.
   */
  private volatile boolean cancelled;

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  public Audio372501_PlaylistManager() {
    super(Audio372501_PlaylistManager.class.getSimpleName());
  }

  static Intent createLoadIntent(Context context,
                                 String fileName) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audio372501_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    // A zero maximum age makes loadPlaylist accept a saved playlist of any age.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Sets status to FRESH, STALE, NOT_FOUND or ERROR_LOADING and returns a playlist only when
   * FRESH. A cancelled read leaves status at LOADING and returns null.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
	  Playlist playlist = null;
	    loader = new Playlist.PlaylistLoader();
	    if(loader != null){
	    try{
	      // Taken before the read, so the age is measured from when loading started.
	      long now = System.currentTimeMillis();
	      loader.load(this, fileName);
	      if(!loader.isCancelled() && !loader.hasError()){
	      // For example, a saved timestamp of 1000 and now of 61000 gives an age of 60000, which
	      // is fresh for the one-day default but stale for a maximum of 30000. A negative age,
	      // from a timestamp later than now, is stale unless the maximum is non-positive.
	      long age = now - loader.timestamp;
	      // A non-positive maximum age accepts a saved playlist of any age.
	      if(maxAgeMilliSecs <= 0 ||
	              age >= 0 && age <= maxAgeMilliSecs){
	      playlist = loader.createPlaylist(this);
	      status = PlaylistStatus.FRESH;
	      setStatus(status);
	      // AudioService hears of the playlist here, before onHandleIntent sends the loaded
	      // broadcast.
	      AudioService.onPlaylistLoaded(playlist);
	      }else{
	        status =
	            PlaylistStatus.STALE;
	        setStatus(status);
	      }
	      }else if(loader.hasError()){
	        status = PlaylistStatus.ERROR_LOADING;
	        setStatus(status);
	      }
	    }catch(FileNotFoundException fnfe){
	      status =
	    	        PlaylistStatus.NOT_FOUND;
	    	        setStatus(status);
	    }catch(IOException ioe){
	      ioe.printStackTrace();
	      status =
		    	        PlaylistStatus.ERROR_LOADING;
		    	        setStatus(status);
	    }	    
	    }
	    return playlist;
	  }

  /**
   * Returns UNKNOWN when nothing has been stored yet; otherwise the last status persisted by
   * setStatus.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs =
        contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS,
            Context.MODE_PRIVATE);
    if(prefs != null && prefs.contains(PREF_STATUS)){
      final String statusName = prefs.getString(PREF_STATUS,
          PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }

  static Playlist getCurrentPlaylist() {
	  
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {

    return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }
  
  /**
   * True only for LOADING or EXPANDING.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

	    PlaylistStatus status = getStatus(contextWrapper);
	    return ((status == PlaylistStatus.LOADING) ?
	        true : ((status == PlaylistStatus.EXPANDING) ? true : false));
	  }

  /**
   * True only for SAVING or EXPANDING.
   */
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

    PlaylistStatus status = getStatus(contextWrapper);
    return ((status == PlaylistStatus.SAVING) ?
        true : ((status == PlaylistStatus.EXPANDING) ? true : false));
  }

  static void setCurrentPlaylist(Playlist value) {

      currentPlaylist = value;
  }

  /**
   * Succeeds only with a playlist and a non-empty name. A null playlist, a null or empty name, or
   * an IOException all fall through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName) {

    if(playlist != null && fileName != null &&
        !"".equals(fileName)){
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if(loader != null){
        try{
          loader.save(this, fileName);
          status = PlaylistStatus.SAVED;
          setStatus(status);
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcast.addCategory(BROADCAST_CATEGORY);
          broadcast.putExtra(EXTRA_FILENAME, fileName);
          broadcastManager.sendBroadcast(broadcast);
          return;
        }catch(IOException ioe){
          ioe.printStackTrace();
        }
      }
    }
    status = PlaylistStatus.ERROR_SAVING;
    setStatus(status);
    sendErrorBroadcast(fileName, null);
  }

  /**
   * commit writes synchronously, so getStatus sees the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus status) {

    this.status = status;
    final SharedPreferences prefs =
        getSharedPreferences(PLAYLIST_MANAGER_PREFS,
            Context.MODE_PRIVATE);
    if(prefs != null){
      final SharedPreferences.Editor editor =
          prefs.edit();
      if(editor != null){
        editor.putString(PREF_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Reports the status field as it is at the time of the call, so each caller sets the status
   * before sending.
   */
  private void sendErrorBroadcast(String fileName, String playlistId) {

	  Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(BROADCAST_CATEGORY);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if(fileName != null){
      broadcast.putExtra(EXTRA_FILENAME, fileName);
    }
    if(playlistId != null){
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }
  
  

  @Override
  public void onCreate() {

    super.onCreate();
    // Broadcasts go only to receivers registered in the same app process.
    broadcastManager = LocalBroadcastManager.
      getInstance(this);
  }

  @Override 
  public void onDestroy() {

    // A save in progress is left to finish, while an unfinished load or expansion is cancelled.
    if(status != PlaylistStatus.SAVING &&
        loader != null && (loader.isRunning() ||
        loader.isPending())){
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if(expander != null && (expander.isRunning() ||
        expander.isPending())){
      expander.cancel();
    }
    super.onDestroy();	  
  }

  @Override 
  protected void onHandleIntent(Intent intent) {

    if(intent != null){
      final String action = intent.getAction();
      if(ACTION_LOAD.equals(action)){
        // Persisted before the read starts, so isLoadingOrExpanding reports true while the file is
        // read.
        setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra(
            EXTRA_FILENAME);
        // Defaults to one day.
        final long maxAgeMilliSecs = intent.getLongExtra(
            EXTRA_MAX_AGE_MILLISECS,
            86400000L);
        // A missing or empty name goes straight to ERROR_LOADING without creating a loader.
        if(fileName != null && !"".equals(fileName)){
          final Playlist playlist = loadPlaylist(fileName,
              maxAgeMilliSecs);
          // Cancellation outranks the result, so even a playlist that did load is dropped with
          // CANCELLED_LOADING. The flag may also come from a cancel sent before this intent ran.
          if(cancelled ||
              loader != null && loader.isCancelled() ||
              this.expander != null && this.expander.isCancelled()){
        	  status =
            	        PlaylistStatus.CANCELLED_LOADING;
            setStatus(status);
            sendErrorBroadcast(fileName, null);
          }else{
            if(playlist != null){
              if(playlist != null){
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(BROADCAST_CATEGORY);
                // The shared playlist is replaced only on a successful load.
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
              }
            }else{
            	// Covers STALE, NOT_FOUND, ERROR_LOADING and a cancelled read, so EXTRA_STATUS
            	// tells receivers which one applied.
            	Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(BROADCAST_CATEGORY);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcast);
            }
          }
        }else{
          status = PlaylistStatus.ERROR_LOADING;
          setStatus(status);
          sendErrorBroadcast(fileName, null);
        }
      }else if(ACTION_EXPAND.equals(action)){
        setStatus(PlaylistStatus.EXPANDING);
        // Works on a snapshot of the shared playlist; without one, the final branch reports
        // ERROR_EXPANDING with no playlist id.
        final Playlist original = currentPlaylist;
        String playlistId = null;
        String[] files, titles, descriptions, trackTypes;
        int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
        String fileName = null;
        boolean saveAfterExpanding = false;
        if(original != null){
          playlistId = original.id;
          Resources resources = null;
          Playlist playlist = null;
          filesResId = intent.getIntExtra(
            EXTRA_FILES_RES_ID, 0);
          titlesResId = intent.getIntExtra(
            EXTRA_TITLES_RES_ID, 0);
          descriptionsResId = intent.getIntExtra(
                  EXTRA_DESCRIPTIONS_RES_ID, 0);
          trackTypesResId = intent.getIntExtra(
                  EXTRA_TRACK_TYPES_RES_ID, 0);	
          fileName = intent.getStringExtra(EXTRA_FILENAME);
          // A save after expanding needs both the boolean extra and a non-empty name.
          if(!"".equals(fileName) && intent.getBooleanExtra(
              EXTRA_SAVE_AFTER_EXPANDING, false)){
            saveAfterExpanding = true;
          }
          if(cancelled){
        	  status =
            	        PlaylistStatus.CANCELLED_EXPANDING;
            setStatus(status);
            sendErrorBroadcast(null, original.id);
            return;
          }else if(original != null){
            resources = this.getResources();
            if(resources != null){
              this.expander = new Playlist.PlaylistExpander(
                original.id, original.name);
              if(this.expander != null){
                // Each id must name a string-array resource; an absent extra defaults to 0, which
                // is not a valid resource id.
                files = resources.getStringArray
                  (filesResId);
                titles = resources.getStringArray
                          (titlesResId);
                descriptions = resources.getStringArray
                          (descriptionsResId);
                trackTypes = resources.getStringArray
                          (trackTypesResId);
                // The original's details are copied so the expanded playlist keeps them along with
                // its id and name.
                expander.author = original.author;
                expander.category = original.category;
                expander.description = original.description;
                expander.language = original.language;
                // The asset folder goes along, so the expanded list still finds its asset tracks.
                expander.folder = original.folder;
                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
          }
          // A cancel that arrives during expansion wins over a built playlist.
          if(this.expander != null && this.expander.isCancelled()){
        	  status =
            	        PlaylistStatus.CANCELLED_EXPANDING;
            setStatus(status);
            sendErrorBroadcast(null, playlistId);
          }else{
            if(playlist != null){
              status = PlaylistStatus.EXPANDED;
              setStatus(status);
              // AudioService is told first, then the shared playlist is replaced and broadcast. An
              // optional save follows, whose SAVED or ERROR_SAVING status then replaces EXPANDED.
              AudioService.onPlaylistExpanded(playlist);
              if(playlist != null){
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcast.addCategory(BROADCAST_CATEGORY);
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_PLAYLIST_ID,
                    playlist.id);
                broadcastManager.sendBroadcast(broadcast);
              }
              if(saveAfterExpanding){
                savePlaylist(playlist, fileName);
              }
            }else{
              status = PlaylistStatus.ERROR_EXPANDING;
              setStatus(status);
              sendErrorBroadcast(null, playlistId);
            }
          }
        }else{
          status = PlaylistStatus.ERROR_EXPANDING;
          setStatus(status);
          sendErrorBroadcast(null, null);
        }
      }else if(ACTION_SAVE.equals(action)){
    	  // Persisted before savePlaylist runs, so a status check sees SAVING even while the
    	  // arguments are read.
    	  setStatus(PlaylistStatus.SAVING);
        final Playlist playlistToSave = currentPlaylist;
        final String fileNameToSaveAs =
            intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlistToSave, fileNameToSaveAs);
      }else if(ACTION_CANCEL.equals(action)){
        // Cancellation is handled in onStartCommand.
      }
    }
  }
  
  

  @Override 
  public int onStartCommand(Intent intent, int flags, int startId) {

    final String action =
        intent != null ? intent.getAction() : null;
    // Runs on the main thread, so it can flag a loader or expander that the worker thread is still
    // using. The intent is still passed on to the queue, where onHandleIntent ignores it.
    if(action != null && ACTION_CANCEL.equals(action)){
      this.cancelled = true;
      if(this.loader != null){
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if(this.expander != null){
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);	 
  }
}
