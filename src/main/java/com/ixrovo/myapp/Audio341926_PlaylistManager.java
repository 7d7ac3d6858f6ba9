/*
 * Loads, expands and saves a Playlist on an IntentService worker thread and reports each outcome
 * as a local broadcast. The playlist being worked on sits in a static field that other classes
 * read and replace through the getter and setter. Every status change is kept in a field and also
 * written to SharedPreferences, so the static readStatus helpers can query progress from any
 * ContextWrapper. Cancel intents are caught in onStartCommand on the main thread, because work is
 * otherwise queued. Expanding needs a playlist that was already loaded or expanded, and saving
 * writes whatever playlist is current.
 */
package com.ixrovo.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio341926_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.ixrovo.myapp.Audio341926.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.ixrovo.myapp.Audio341926.PlaylistManager";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String EXTRA_PREFIX = "com.ixrovo.myapp.PlaylistManager.extra.";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * Default maximum age of one day (24 × 60 × 60 × 1000), used when a load intent carries no age
	 * extra.
	 */
	private static final long MILLISECONDS_PER_DAY = 86400000;

	private static final String THREAD_NAME = "Audio341926_PlaylistManager";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance and stays visible to callers of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these in onHandleIntent, while the main thread
	 * reads them in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel intent and never cleared, so later load or expand intents handled by
	 * the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates an IntentService instance.
	 */
	public Audio341926_PlaylistManager() {
		super(THREAD_NAME);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a saved list of any age, because it accepts any age
	 * whenever the limit is ≤ 0.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio341926_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		final long maxAge = 0;
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);

		return loadIntent;
	}

	/**
	 * Returns UNKNOWN when setStatus has never run. Enum.valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// @warning this is tightly-coupled with setStatus()
		final SharedPreferences sp = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if(sp != null) {
			if(sp.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio341926_PlaylistManager.readStatus(contextWrapper);

		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Each helper reads the persisted status rather than the instance field, so it works without a
	 * reference to the service.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio341926_PlaylistManager.readStatus(contextWrapper);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio341926_PlaylistManager.readStatus(contextWrapper);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast path relies on this being set before onHandleIntent runs.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread, so a cancel takes effect at once instead of
		// waiting behind the intent in progress. It is still passed to super, and onHandleIntent
		// later treats it as a no-op.
		if(intent != null) {
			final String action = intent.getAction();

			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if(playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if(playlistExpander != null) {
					playlistExpander.cancel();
				}

				// stopSelf leads to onDestroy, which cancels a loader or expander that is still
				// pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Skipped while SAVING because savePlaylist reuses playlistLoader for serializing, and
		// cancelling it would interrupt the save.
		if((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
			if(playlistLoader.isRunning() || playlistLoader.isPending()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if(playlistExpander != null) {
			if(playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day only when the extra is absent; createLoadIntent always
				// supplies 0.
				final long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);

				if((filename != null) && !("".equals(filename))) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);

					// A cancel seen by any of the three flags discards the loaded result and
					// reports CANCELLED_LOADING instead.
					if(!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
						if(playlist != null) {
							broadcastAndSetCurrentPlaylist(BROADCAST_PLAYLIST_LOADED, playlist, filename, playlist.id);
						} else {
							// Not cancelled but no playlist: the broadcast carries the status
							// loadPlaylist left behind, such as STALE, NOT_FOUND or ERROR_LOADING.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename is rejected without attempting a load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding builds on the current playlist, so a load or an earlier expand must
				// have set it.
				final Playlist original = Audio341926_PlaylistManager.getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				String expandedFilename;
				boolean saveAfterExpanding = false;

				if(original != null) {
					final String playlistId = original.id;
					// All four array ids must be supplied. 0 is never a valid resource id, and
					// Resources.getStringArray throws NotFoundException for an unknown id.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					expandedFilename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename still passes this check when the flag is set; savePlaylist
					// then reports ERROR_SAVING.
					if(!(("").equals(expandedFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}

					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else {
						expandedPlaylist = expandListFromResources(playlistId, original, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					}

					if((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if(expandedPlaylist != null) {
							// Status is set first, then AudioService is told, then the current
							// playlist is replaced and broadcast. An optional save follows, which
							// moves the status on to SAVING and then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							broadcastAndSetCurrentPlaylist(BROADCAST_PLAYLIST_EXPANDED, expandedPlaylist, null, expandedPlaylist.id);

							if(saveAfterExpanding) {
								savePlaylist(expandedPlaylist, expandedFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(Audio341926_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				// Nothing.
			}
		}
	}

	/**
	 * The current playlist is replaced before sending, so a receiver that calls getCurrentPlaylist
	 * sees the new list.
	 */
	private void broadcastAndSetCurrentPlaylist(final String broadcastId, final Playlist playlist, final String filename, final String playlistId) {
		Intent broadcastIntent;
		broadcastIntent = new Intent();
		broadcastIntent.setAction(broadcastId);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		if(playlist != null) {
			Audio341926_PlaylistManager.setCurrentPlaylist(playlist);
		}

		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Reports the status field, so each caller calls setStatus before this to tell receivers which
	 * failure occurred.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value once
	 * this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// @warning this is tightly-coupled with readStatus()
		final SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if(sp != null) {
			final SharedPreferences.Editor editor = sp.edit();

			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSeconds) {
		Playlist playlist = null;

		// Stored in the field so that a cancel intent or onDestroy can reach the loader while load
		// runs.
		playlistLoader = new Playlist.PlaylistLoader();

		if(playlistLoader != null) {
			try {
				final long loadTimeStamp = System.currentTimeMillis();

				// De-serialize the list.
				playlistLoader.load(this, filename);

				if(!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
					// Age is measured from the loader's timestamp to the start of loading.
					// Example: with a one-day limit, a list saved two days earlier becomes STALE
					// and null is returned. A negative age is also rejected unless the limit is ≤
					// 0.
					final long age = loadTimeStamp - playlistLoader.timestamp;

					if((maxAgeMilliSeconds <= 0) || ((age >= 0) && (age <= maxAgeMilliSeconds))) {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(playlistLoader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(final FileNotFoundException notFound) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(final IOException io) {
				io.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private Playlist expandListFromResources(final String playlistId, final Playlist parent, final int filesResId, final int titlesResId,
											 final int descriptionsResId, final int trackTypesResId)
	{
		Playlist playlist = null;
		final Resources res = getResources();

		if(res != null) {
			// Kept in the field so that cancel and onDestroy can stop it; the new list copies the
			// parent's name and metadata.
			playlistExpander = new Playlist.PlaylistExpander(playlistId, parent.name);

			if(playlistExpander != null) {
				final String[] files = res.getStringArray(filesResId);
				final String[] titles = res.getStringArray(titlesResId);
				final String[] descriptions = res.getStringArray(descriptionsResId);
				final String[] trackTypes = res.getStringArray(trackTypesResId);
				playlistExpander.title = parent.title;
				playlistExpander.description = parent.description;
				playlistExpander.subtitle = parent.subtitle;
				playlistExpander.image = parent.image;
				playlistExpander.folder = parent.folder;
				// The four resource arrays are passed in the same order as the extras they were
				// read from.
				playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
			}
		}

		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field for serializing; the SAVING status keeps onDestroy from
			// cancelling it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if(playlistLoader != null) {
				boolean success;
				Intent broadcastIntent;

				try {
					// Serialize the list.
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					success = true;
				} catch(final IOException io) {
					io.printStackTrace();
					success = false;
				}

				// A failed save sends only ERROR_SAVING; a success has already broadcast
				// PLAYLIST_SAVED inside the try.
				if(!success) {
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
}
