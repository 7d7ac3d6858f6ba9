/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are caught in onStartCommand on the main thread, so they can interrupt the work
 * in progress. Each step records a PlaylistStatus both in the instance field and in private
 * SharedPreferences, which lets the static status queries read progress from any component without
 * a service instance. Outcomes go out as local broadcasts carrying the filename, playlist id or
 * status name. The static loadedPlaylist carries state between requests: a successful load or
 * expand replaces it, and expand and save read it, so an expand or save needs a prior load.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audio369083_PlaylistManager extends IntentService {
	/**
	 * Prefix for every action and broadcast name below; receivers must match these exact strings.
	 */
	private static final String ACTION_PREFIX = 
			"com.ixrovo.myapp.Audio369083.PlaylistManager.";
	public static String getActionPrefix() { return ACTION_PREFIX; }
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = 
			BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = 
			BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * Extra keys use their own prefix, distinct from the action prefix; senders and receivers must
	 * both use these constants.
	 */
	private static final String EXTRA_PREFIX = "com.ixrovo.myapp.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + 
			"extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + 
			"extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + 
			"extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + 
			"extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + 
			"extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + 
			"extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
			"extra.SAVE_AFTER_EXPANDING";

	/**
	 * Private preferences file and key where setStatus stores the status name for loadStatus to
	 * read back.
	 */
	private static final String SETTINGS_NAME = 
			"com.ixrovo.myapp.Audio369083.PlaylistManager";
	private static final String SETTINGS_STATUS = "STATUS";

	/**
	 * Static, so it outlives a single service instance within the process; written after a
	 * successful load or expand and by setLoadedPlaylist, read by expand and save.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Set by onStartCommand on the main thread and read by the worker thread, hence volatile;
	 * nothing shown here resets it, so it stays true for this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Last value given to setStatus; error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Created during an expand on the worker thread and cancelled from the main thread in
	 * onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Creates an IntentService.
	 *
	 * @see android.app.IntentService
	 */
	public Audio369083_PlaylistManager() {
		super("Audio369083_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the file loads without error or cancellation and passes the age
	 * check, otherwise null. A cancel with no error returns null and leaves the caller's LOADING
	 * status in place. FileNotFoundException must be caught before IOException, its superclass, so
	 * a missing file becomes NOT_FOUND.
	 */
	private Playlist loadPlaylist(final String filename, 
			final long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() ||
						loader.hasError()) {
					if (loader.hasError())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Example: maxAge 86400000 with a file timestamp two hours back gives age
					// 7200000, which is accepted as FRESH. Two days back gives 172800000, which is
					// rejected as STALE. A maxAge of 0 or less accepts any age.
					final long age = now - loader.timestamp;
					if (maxAgeMilliseconds <= 0 || 
							(age >= 0 && // a last modified time in the future counts as too old
							age <= maxAgeMilliseconds)) { // i.e. not too old
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else { // too old
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Lets other code replace the shared playlist without sending a request.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * The labelled loop runs at most once: success returns after the SAVED broadcast, and each
	 * failure breaks to the shared ERROR_SAVING and error-broadcast tail. A null playlist or a
	 * null or empty filename goes straight to that tail.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		loop: while (true) {
			if (playlist == null || filename == null || "".equals(filename))
				break loop;

			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
				break loop;
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set before persisting, so a broadcast built right after reads the new name.
	 * commit writes synchronously, so loadStatus in another component sees the change once this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences settings = 
				getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(SETTINGS_STATUS, status.name());
				editor.commit();
			}
		}
	}


	/**
	 * Volatile because onDestroy and onStartCommand mark it cancelled from the main thread while
	 * the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Assigned in onCreate; every broadcast path relies on it, and onCreate runs before any intent
	 * is delivered.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Shared failure broadcast; the status extra tells receivers which failure occurred, and the
	 * filename and id extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Creates an intent that starts this service to load a playlist.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// A max age of 0 turns off the age check in loadPlaylist, so a load started by this intent
		// accepts a file of any age; an intent without the extra gets the one-day default instead.
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio369083_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Null until a load or expand succeeds or setLoadedPlaylist is called.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Reads the persisted status so callers need only a context. It gives UNKNOWN when nothing has
	 * been stored yet; stored values come from status.name(), so valueOf maps them back to
	 * constants.
	 */
	static PlaylistStatus loadStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(
				SETTINGS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
			if (settings.contains(SETTINGS_STATUS))
				status = PlaylistStatus.valueOf(settings.getString(SETTINGS_STATUS, 
						PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return loadStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is not marked cancelled, so a save in progress can finish; a
		// running or pending expander is cancelled in every status.
		if (status != PlaylistStatus.SAVING) // so we don't interrupt "saves"
			if (loader != null)
				if (loader.isRunning() ||
						loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
		if (expander != null)
			if (expander.isRunning() ||
					expander.isPending()) {
				expander.cancel();
			}

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(Intent)}.
	 *               This may be null if the service is being restarted after
	 *               its process has gone away; see
	 *               {@link Service#onStartCommand}
	 *               for details.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		// A null intent does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the work starts, so isLoadingOrExpanding reports
				// true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				final long maxAgeMilliseconds = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
								86400000 * 1);
				Playlist playlist = null;
				if (filename != null && ! "".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// A cancel from any source (the flag, the loader or the expander) gives
					// CANCELLED_LOADING and an error broadcast, even when a playlist was returned.
					if (! cancelled &&
							(loader == null || ! loader.isCancelled()) && 
							(expander == null || ! expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast is sent, so
								// a receiver calling getLoadedPlaylist gets the new one.
								loadedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
										playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Reached when the loader returned nothing without a cancel; the
							// status extra is then STALE, NOT_FOUND or ERROR_LOADING.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// All four resource ids default to 0; if no playlist is loaded, none of them is
				// read and the request ends as ERROR_EXPANDING with a null playlist id.
				int filesResId = 0;
				int titlesResId = 0;
				int descsResId = 0;
				int trTypesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;

				String playlistId = null;
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist srcPlaylist = loadedPlaylist;
				Playlist expandedPlaylist = null;
				if (srcPlaylist != null) {
					playlistId = srcPlaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so the save flag can still be read;
					// savePlaylist then takes its error path.
					if (! "".equals(filename))
						saveAfterExpanding = 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before this point stops the request before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						return;
					} else {
						if (srcPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(srcPlaylist.id, 
										srcPlaylist.name);
								if (expander != null) {
									// Four parallel arrays, one entry per track, passed together
									// to addTracks.
									final String[] filenames = resources.getStringArray(
											filesResId);
									final String[] trackTitles = resources.getStringArray(
											titlesResId);
									final String[] trackDescs = 
											resources.getStringArray(descsResId);
									final String[] trackTypes = 
											resources.getStringArray(trTypesResId);
									// Copies the source playlist's metadata so the expanded
									// playlist keeps it.
									expander.folder = srcPlaylist.folder;
									expander.title = srcPlaylist.title;
									expander.description = srcPlaylist.description;
									expander.subtitle = srcPlaylist.subtitle;
									expander.author = srcPlaylist.author;
									expandedPlaylist = 
											expander.addTracks(filenames, trackTitles, 
													trackDescs, 
													trackTypes
													).build();
								}
							}
						}
					}
				}
				// An expander cancel takes precedence, even if build already produced a playlist.
				if (srcPlaylist != null && (expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					// AudioService is notified and loadedPlaylist replaced before the broadcast,
					// so receivers see the expanded playlist.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
						loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saving runs after the EXPANDED broadcast, so receivers get that first, then
					// SAVED or an error.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever loadedPlaylist holds now; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist srcPlaylist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(srcPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches work already in
		// progress. The cancel intent is still passed to super and queued, and onHandleIntent
		// ignores it. stopSelf asks the service to stop.
		if (intent != null)
			if (ACTION_CANCEL.equals(intent.getAction())) {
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
