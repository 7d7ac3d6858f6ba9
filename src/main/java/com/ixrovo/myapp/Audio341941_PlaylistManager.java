/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. Progress is kept in a status field and also written
 * to private SharedPreferences, so other components can poll it through the static getStatus,
 * isLoading, isExpanding and isSaving helpers. A load reads a file through PlaylistLoader and,
 * unless it is too old or fails, becomes the static current playlist. An expand rebuilds that
 * current playlist with tracks from four string-array resources and can then save it, while a save
 * writes the current playlist to a file. Cancel requests are handled in onStartCommand on the main
 * thread, which sets volatile flags that the worker checks after each long step.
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

public class Audio341941_PlaylistManager extends IntentService {
	
	/**
	 * Every action and broadcast name is built from this prefix, which is exposed through
	 * getActionPrefix.
	 */
	private static final String ACTION_PREFIX = "com.ixrovo.myapp.Audio341941.PlaylistManager.";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private static final String STATUS_PREFS_NAME = "com.ixrovo.myapp.Audio341941.PlaylistManager";
	private static final String STATUS_KEY_STATUS = "STATUS";

	private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_STATUS = "com.ixrovo.myapp.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_FILENAME = "com.ixrovo.myapp.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixrovo.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixrovo.myapp.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ixrovo.myapp.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixrovo.myapp.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixrovo.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixrovo.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixrovo.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker; broadcasts send this value as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared here, so load and expand results handled
	 * afterwards by this instance are reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the running job so that main-thread cancel handling and onDestroy can reach it;
	 * savePlaylist also replaces loader.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Static, so it outlives a single service instance and is shared by load, expand, save and the
	 * static accessors.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Audio341941_PlaylistManager() {
		super("Audio341941_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(Audio341941_PlaylistManager.ACTION_LOAD, null, ctx, Audio341941_PlaylistManager.class);
		intent.putExtra(Audio341941_PlaylistManager.EXTRA_FILENAME, filename);
		// A value of 0 switches off the age check in loadPlaylist, which only tests a positive
		// limit; intents without this extra get the 24-hour default instead.
		intent.putExtra(Audio341941_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
		return intent;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = Audio341941_PlaylistManager.getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return (Audio341941_PlaylistManager.getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = Audio341941_PlaylistManager.getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when no status has been written yet; valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences(
				Audio341941_PlaylistManager.STATUS_PREFS_NAME, 
				Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(Audio341941_PlaylistManager.STATUS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(
							prefs.getString(
										Audio341941_PlaylistManager.STATUS_KEY_STATUS, 
										PlaylistStatus.UNKNOWN.name()));
			
		}
		
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is the one writing the file, so it is left alone; otherwise a
		// pending or running load is marked CANCELLED by setting its state directly.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) { 
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			Playlist pl = null;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default is 24*60*60*1000 = 86,400,000 ms.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
								24L * 60L * 60L * 1000L); // 24 hours

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
		
			pl = loadPlaylist(filename, maxAge);
			
			// Cancellation takes priority: even a non-null playlist is dropped, and
			// currentPlaylist is left unchanged.
			if (cancelled
				|| (loader != null && loader.isCancelled())
				|| (expander != null && expander.isCancelled())) {
			
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				
			} else if (pl == null) {
				// Here status holds the reason set by loadPlaylist, such as STALE, NOT_FOUND or
				// ERROR_LOADING, and that reason is sent in EXTRA_STATUS.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				
			} else if (pl != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// the loaded playlist becomes the current one
				currentPlaylist = pl;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist original = currentPlaylist;

			if (original == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			
			Playlist playlist = null;
			String playlistID = original.id;
			
			// Callers must supply all four ids, because 0 is never a valid resource id and
			// getStringArray throws Resources.NotFoundException for it.
			int filesResID = intent.getIntExtra(Audio341941_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			int titlesResID = intent.getIntExtra(Audio341941_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			int descriptionsResID = intent.getIntExtra(Audio341941_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResID = intent.getIntExtra(Audio341941_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this check, because "".equals(null) is false; savePlaylist
			// then rejects it with ERROR_SAVING.
			boolean saveAfterExpand = (! "".equals(filename)
					&& intent.getBooleanExtra(Audio341941_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, 
							false));

			if (cancelled) {
				playlist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;

			} else if (original == null) {
				playlist = null;

			} else {
			
				Resources resources = getResources();
				
				if (resources == null) {
					playlist = null;
					
				} else {
					// A new expander replaces any earlier one, so cancel requests reach only this
					// run; metadata is copied from the original so the rebuilt playlist keeps the
					// same id, name and details.
					expander = new Playlist.PlaylistExpander(original.id, 
							original.name);
					
					if (expander == null) {
						playlist = null;
					
					} else {
						String[] files = resources.getStringArray(filesResID);
						String[] titles = resources.getStringArray(titlesResID);
						String[] descriptions = resources.getStringArray(descriptionsResID);
						String[] trackTypes = resources.getStringArray(trackTypesResID);
						
						expander.description = original.description;
						expander.imagePath = original.imagePath;
						expander.author = original.author;
						expander.version = original.version;
						expander.folder = original.folder;
						
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Checked after build, so a cancel that arrives during expansion discards the result.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				
			} else if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
				
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService receives the expanded playlist before currentPlaylist is swapped,
				// and receivers of the broadcast already see the new current playlist.
				AudioService.onPlaylistExpanded(playlist);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
				
				// Saving runs after the EXPANDED broadcast, so status then moves on to SAVING and
				// ends as SAVED or ERROR_SAVING.
				if (saveAfterExpand) {
					savePlaylist(playlist, filename);
				}
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever playlist is current at this moment; if it is null, savePlaylist
			// reports ERROR_SAVING.
			Playlist pl = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(pl, filename);
			
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}

	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so cancellation takes effect while
		// a job is still running on the worker. The super call still queues the CANCEL intent, and
		// onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	
	/**
	 * The time is read before load, and age is now minus loader.timestamp. For example, with a
	 * limit of 86,400,000 and a file stamped 90,000,000 ms earlier, the age exceeds the limit, so
	 * the result is STALE and null. A future timestamp gives a negative age and is also treated as
	 * stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist pl = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) return pl;
		
		try {
			long now = System.currentTimeMillis();
			
			loader.load(this, filename);
			
			if (!loader.isCancelled() && !loader.hasError()) {
				long age = now - loader.timestamp;
				
				if (maxAgeMilliseconds > 0 && (age < 0L || age > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return pl;
				}
				
				pl = loader.createPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService is told here, before onHandleIntent checks for cancellation, so a
				// load cancelled after this point has still reached AudioService.
				AudioService.onPlaylistLoaded(pl);
			} else if (loader.hasError()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			pl = null;
			
		} catch (IOException e) {
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_LOADING);
			pl = null;
		}
		
		return pl;
	}
	
	/**
	 * The field is updated first and then persisted with commit, which writes synchronously, so
	 * getStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) return;
		
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		
		editor.putString(STATUS_KEY_STATUS, status.name());
		editor.commit();
	}
	
	/**
	 * Always sends the current status; filename and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Assigning the saving loader to the field lets onDestroy see it, and onDestroy skips
		// cancelling it while the status is SAVING.
		loader = new Playlist.PlaylistLoader(pl);
		
		if (loader == null) return;
		
		try {
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
			
			return;
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Reached only after an IOException, because the successful path returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
