/*
 * Keeps the cache map for the current cache file and runs downloads into it. It starts helper
 * services to download, load, save and update cache files, then turns their local broadcasts into
 * its own AudioCache broadcasts. Callers reach it through onStartCommand actions or, once bound,
 * its public methods. enqueueDownload starts a FileDownloader and puts the service in the
 * foreground, and FileDownloaderReceiver updates item states and counts each download down. When
 * none remain, the service saves if the map changed and leaves the foreground. Shared state
 * includes the current map and file name, guards naming the one file each helper is working on,
 * and a static registry that holds maps by file name.
 */
package com.ixrovo.myapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the file the loader was last started for, or "" when none; startLoader will not
	 * start a second load for the same name, and the loader's CANCELLED, ERROR and normal
	 * FILE_NOT_FOUND results are acted on only when they carry this name.
	 */
	private String loaderFilename;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Name of the file a save is running for, or "" when idle; startSaver refuses to start another
	 * save for the same name, and saver results for any other name are ignored.
	 */
	private String saverFilename;
	/**
	 * Static, so maps outlive a service instance; created on first put. Being a ConcurrentHashMap
	 * it accepts no null values, which is why putCacheMap removes an entry instead of storing
	 * null.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Name of the file whose map is held in cache, or "" before one is chosen; it is sent with
	 * each download so the downloader receiver can tell whether a broadcast belongs to this file.
	 */
	private String currentFilename = "";
	/**
	 * A file to load once the running save ends; each of the saver's SAVED, CANCELLED and ERROR
	 * branches starts its loader and clears it.
	 */
	private String pendingFilename = "";
	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so the foreground notification and the progress updates share one
	 * builder and its last text and progress.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/** Counts the number of active downloads. */
	private int activeCount;
	/**
	 * The cache counts as unsaved while lastChangeTime is greater than lastSaveTime. For example,
	 * a change at 1000 ms and a save at 900 ms means it still needs saving. A save counts from
	 * when it started (saveStartTime), so a change made while it runs stays unsaved.
	 */
	private long lastChangeTime, lastSaveTime, saveStartTime;
	/**
	 * Set in onCreate; every broadcast helper and receiver registration needs it, so none of them
	 * may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Keys whose downloads this service started and that have not yet ended. It is null when
	 * empty, because every removal drops an empty set, so readers must handle null as isPending
	 * does.
	 */
	private Set<String> pendingDownloads;

	private AudioCacheListener.StatusListener listener;
	/**
	 * Turns a map's delete result into a DELETED broadcast, or an ERROR broadcast with a localized
	 * message naming the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleteResult(String file, String path, boolean success) {
			if (success)
				AudioCacheService.this.broadcastDeleted(file, path);
			else
				broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * The map for currentFilename; onDestroy sets it to null, which is why every public accessor
	 * checks for null first.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteListener);

	/**
	 * Hooked into the map as its statusListener, so every item state change passes through here.
	 */
	private AudioCacheListener.StatusListener cacheListener = new AudioCacheListener.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState state) {
			// This stamp is what makes hasChanged true; e.g. a save started at 1500 and a change
			// at 2000 leave the map unsaved even after that save reports SAVED.
			lastChangeTime = System.currentTimeMillis();

			Intent i = new Intent();
			i.setAction("com.ixrovo.myapp.AudioCache.broadcast.STATUS_CHANGE");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// Sends the enum constant's name, so a receiver can turn it back with
			// CacheState.valueOf.
			i.putExtra("com.ixrovo.myapp.extra.STATUS", state.name());
			i.putExtra("com.ixrovo.myapp.extra.FILE", key);

			broadcastManager.sendBroadcast(i);

			if (listener != null)
				listener.onStatusChanged(key, state);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder built around this instance, giving clients direct
		// access to its public methods.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when a client binds again after all had
		// unbound.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		NetworkState.init(this);
		// Points the map directory at the audio_cache folder under the app's private files dir
		// before any map is used; enqueueDownload creates the folder with mkdirs when it first
		// needs it.
		AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache").getPath());

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Channels exist only from API 26; the channel is low importance, hidden on the lock
		// screen and has no badge, lights or vibration, and the builder names it by the same id
		// "audio_cache".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.audio_manager_notification_channel);

			NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// Replaces a missing map or the EMPTY placeholder with a map of this service's own before
		// the status listener is attached.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(deleteListener);

		cache.statusListener = cacheListener;

		// Each of the four receivers is built and registered only while its field is null, and
		// onDestroy unregisters it and nulls the field again; this one takes all five
		// FileDownloader results.
		if (downloaderReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.ixrovo.myapp.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ixrovo.myapp.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.ixrovo.myapp.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.ixrovo.myapp.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.ixrovo.myapp.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}

		// Saver results; saverFilename starts as "" so the first save is not blocked.
		if (saverReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.ixrovo.myapp.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.ixrovo.myapp.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.ixrovo.myapp.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				saverFilename = "";
			}
		}

		// Loader results; loaderFilename starts as "" so the first load is not blocked.
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixrovo.myapp.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.ixrovo.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.ixrovo.myapp.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.ixrovo.myapp.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loaderFilename = "";
			}
		}

		// Updater results, sent after downloads that belong to a file other than the current one.
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixrovo.myapp.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.ixrovo.myapp.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.ixrovo.myapp.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		// Receivers are removed first so no broadcast reaches the service while the map is being
		// detached and dropped.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saverFilename = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loaderFilename = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Runs after saverFilename was cleared above, so startSaver is not blocked by a save still
		// in flight, and before cache is set to null, since it passes cache to startSaver.
		saveIfChanged();

		// The map may stay in the static registry, so its listeners are cut to stop it calling
		// back into this destroyed service.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}

		cache = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if (action.equals("com.ixrovo.myapp.AudioCache.action.START")) {
		} else if (action.equals("com.ixrovo.myapp.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.ixrovo.myapp.extra.FILENAME");

			// An empty or missing FILENAME falls back to currentFilename; if both are empty,
			// startSaver ignores the request.
			if ( (filename == null || filename.length() == 0) && (this.currentFilename != null && this.currentFilename.length() > 0) )
				filename = this.currentFilename;

			// With ONLY_IF_CHANGED true the save runs only when hasChanged; missing or false saves
			// unconditionally, still subject to startSaver's guard against saving the same file
			// twice at once.
			if (!intent.getBooleanExtra("com.ixrovo.myapp.extra.ONLY_IF_CHANGED", false) || this.hasChanged())
				saveFile(filename);
		} else if (action.equals("com.ixrovo.myapp.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.ixrovo.myapp.extra.FILENAME");

			// Same fallback as SAVE_CACHE; startLoader ignores an empty name and a file already
			// being loaded.
			if ( (filename == null || filename.length() == 0) && (this.currentFilename != null && this.currentFilename.length() > 0) )
				filename = this.currentFilename;

			startLoader(filename);
		} else if (action.equals("com.ixrovo.myapp.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.ixrovo.myapp.AudioCache.action.DOWNLOAD")) {
			// The extras map one to one onto enqueueDownload's arguments; its boolean result is
			// not used here.
			enqueueDownload(
					intent.getStringExtra("com.ixrovo.myapp.extra.FROM_URI"),
					intent.getBooleanExtra("com.ixrovo.myapp.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.ixrovo.myapp.extra.AUTOPLAY", false),
					(PendingIntent) intent.getParcelableExtra("com.ixrovo.myapp.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.ixrovo.myapp.AudioCache.action.DELETE")) {
			// The item key for a delete travels in the FROM_URI extra.
			String key = intent.getStringExtra("com.ixrovo.myapp.extra.FROM_URI");
			deleteCached(key);
		}

		// START_NOT_STICKY: if the process is killed, the system does not restart the service to
		// replay these commands.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Saves the current map under currentFilename only when hasChanged; startSaver does nothing if
	 * that name is empty or already saving.
	 */
	private void saveIfChanged() {
		if (this.hasChanged()) {
			final long now = System.currentTimeMillis();
			startSaver(currentFilename, cache);
		}
	}

	/**
	 * Empty or null names are ignored; a null map removes the entry.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();

			if (cacheMaps != null) {
				if (cache != null)
					cacheMaps.put(filename, cache);
				else
					cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for an empty name, before the registry exists, or when no map is stored under
	 * the name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}

		return null;
	}

	/**
	 * Sets the flag notfound_<filename> in the "AudioCacheService" preferences; loadIfMissing
	 * reads it so a merge load is not started again for that file. apply writes in the background.
	 */
	static private void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The map is put in the static registry under the file name and only the name goes in the
	 * intent. saveStartTime is taken here, and the SAVED branch copies it into lastSaveTime. E.g.
	 * a save starting at 1000 with a change at 1200 leaves lastSaveTime 1000, so hasChanged stays
	 * true.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(saverFilename)) {
			Intent i = new Intent(this, AudioCacheSaver.class);
			putCacheMap(filename, cache);
			i.putExtra("com.ixrovo.myapp.extra.FILENAME", filename);
			saverFilename = filename;
			saveStartTime = System.currentTimeMillis();
			// ContextCompat uses startForegroundService from API 26 and startService below it.
			ContextCompat.startForegroundService(this, i);
		}
	}

	/**
	 * A map already registered under the name is reused, and the merge runs only when cherryPick
	 * is set. Otherwise an empty map is made, registered and filled by starting the loader. Either
	 * way currentFilename becomes the new name.
	 */
	private void openFile(String filename, boolean cherryPick) {
		AudioCacheMap newCache = getCacheMap(filename);

		if (newCache == null) {
			// load a new file
			cache = new AudioCacheMap(deleteListener);
			cache.statusListener = cacheListener;
			putCacheMap(filename, cache);
			startLoader(filename);
		} else {
			// file is already in cache
			newCache.deleteListener = deleteListener;
			newCache.statusListener = cacheListener;

			// Merges only when a different map is current; a map is never merged into itself.
			if (cherryPick && cache != null && newCache != cache)
				newCache.mergeFrom(cache);

			cache = newCache;
		}

		currentFilename = filename;
	}

	/**
	 * filename must not be null. With the same file and a map present, nothing happens. A
	 * different file with a current name stores and saves the current map, then opens the new file
	 * without merging. With no current name yet, the map built so far is merged into the opened
	 * file. With no map at all, the file is opened without merging.
	 */
	public final void setCurrentFile(String filename) {
		if (filename.length() > 0) {
			if (cache != null && !filename.equals(currentFilename)) {
				if (currentFilename != null && currentFilename.length() > 0) {
					putCacheMap(currentFilename, cache);
					saveFile(currentFilename);
				} else {
					// Returns at once so openFile runs only once, here with merging on.
					openFile(filename, true);
					return;
				}
			} else if (cache != null) {
				// Same file as current and a map present: nothing to switch.
				return;
			}

			openFile(filename, false);
		}
	}

	/**
	 * These item setters and the getters below do nothing or return a default (empty item, false,
	 * "") while cache is null, as it is after onDestroy.
	 */
	public final void setStored(String key, boolean stored) {
		if (cache != null)
			cache.setStored(key, stored);
	}

	public final void setProgress(String key, int progress) {
		if (cache != null)
			cache.setProgress(key, progress);
	}

	public final void setStatus(String key, CacheItem.CacheState status) {
		if (cache != null)
			cache.setState(key, status);
	}

	public final CacheItem getCacheItem(String key) {
		if (cache != null)
			return cache.getItem(key);

		return CacheItem.empty();
	}

	/**
	 * Lazily built once, so later setContentText and setProgress calls change the same builder;
	 * setOnlyAlertOnce keeps progress updates silent and setOngoing keeps the notification from
	 * being swiped away.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
			.setContentTitle(getString(R.string.status_downloading))
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setTicker("")
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * True only while a change is newer than the last completed save's start time; both are zero
	 * at first, so a fresh service reports no change.
	 */
	private boolean hasChanged() {
		return lastChangeTime > lastSaveTime;
	}

	public final boolean isInCache(String key) {
		if (cache != null)
			return cache.isCached(key);

		return false;
	}

	public final boolean isDownloaded(String key) {
		if (cache != null)
			return cache.isDownloaded(key);

		return false;
	}

	public final String getCachePath(String key) {
		if (cache != null)
			return cache.getPath(key);

		return "";
	}

	private void saveFile(String saveFilename) {
		startSaver(saveFilename, cache);
	}

	/**
	 * ArraySet ignores duplicates, so a key is held at most once.
	 */
	private void addPending(String key) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<String>();

		pendingDownloads.add(key);
	}

	/**
	 * Null-safe for both the set and the key.
	 */
	final boolean isPending(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	/**
	 * Acts on a downloader broadcast when it is tagged with currentFilename, or when the current
	 * map's isDownloaded returns true for its key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent in) {
            final String action = in.getAction();

            String filename = in.getStringExtra("com.ixrovo.myapp.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentFile = filename != null && filename.equals(currentFilename);

            if ("com.ixrovo.myapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            	String key = in.getStringExtra("com.ixrovo.myapp.extra.FROM_URI");

            	// Marking the key pending here lets the end branches count it down even if the
            	// current file changes before the download ends.
            	if (key != null && key.length() > 0 && (isCurrentFile || cache.isDownloaded(key))) {
            		String toPath = in.getStringExtra("com.ixrovo.myapp.extra.TO_PATH");
            		cache.setState(key, CacheItem.CacheState.DOWNLOADING);
            		addPending(key);

            		broadcastDownloading(key, toPath);
            	}
            }

            if ("com.ixrovo.myapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            	String key = in.getStringExtra("com.ixrovo.myapp.extra.FROM_URI");

            	if (key != null && key.length() > 0) {
                	if (isCurrentFile || cache.isDownloaded(key)) {
						String toPath = in.getStringExtra("com.ixrovo.myapp.extra.TO_PATH");
						cache.setStored(key, true);
						cache.setState(key, CacheItem.CacheState.DOWNLOADED);

						boolean autoplay = in.getBooleanExtra("com.ixrovo.myapp.extra.AUTOPLAY", false);

						// The PendingIntent from the extras is sent; a CanceledException skips it.
						if (autoplay) {
							PendingIntent autoplayIntent = in.getParcelableExtra("com.ixrovo.myapp.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// Taken before the key leaves the pending set, since isPending would be
						// false afterwards.
						final boolean doCount = isCurrentFile || isPending(key);

						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(key, toPath);

						// Example: two downloads give activeCount 2; the first end leaves 1 and
						// stays in the foreground; the second reaches 0, saves if changed and
						// removes the notification. The clamp stops the count going below zero.
						if (doCount) {
							activeCount--;

							if (activeCount <= 0) {
								activeCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
                	}

                	// Runs whether or not the block above ran, handing downloads for another file
                	// to AudioCacheUpdater with action SET_DOWNLOADED; its results come back
                	// through AudioCacheUpdaterReceiver.
                	if (!isCurrentFile) {
                		String fromUri = in.getStringExtra("com.ixrovo.myapp.extra.FROM_URI");
                		String toPath = in.getStringExtra("com.ixrovo.myapp.extra.TO_PATH");
                		
                		if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
							Intent intent = new Intent("com.ixrovo.myapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

							if (in != null)
								intent.putExtras(in.getExtras());

							// Set after putExtras, so these values replace any copied extra with
							// the same name.
							intent.putExtra("com.ixrovo.myapp.extra.AUDIO_CACHE_FILENAME", filename);
							intent.putExtra("com.ixrovo.myapp.extra.KEY", fromUri);
							intent.putExtra("com.ixrovo.myapp.extra.PATH", toPath);

							ContextCompat.startForegroundService(AudioCacheService.this, intent);
                		}
                	}
            	}
            }

            if ("com.ixrovo.myapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
            	String key = in.getStringExtra("com.ixrovo.myapp.extra.FROM_URI");

            	if (key != null && key.length() > 0) {
                	if (isCurrentFile || cache.isDownloaded(key)) {
						final long progressBytes = in.getLongExtra("com.ixrovo.myapp.extra.PROGRESS_BYTES", 0),
						totalBytes = in.getLongExtra("com.ixrovo.myapp.extra.TOTAL_BYTES", 0);

					    String displayName = in.getStringExtra("com.ixrovo.myapp.extra.TO_PATH");
						if (displayName == null)
							displayName = "";
						else {
							// Keeps only the last path segment, trying '/' and then '\\'; e.g.
							// "/files/audio_cache/a.mp3" shows as "a.mp3".
							int i = displayName.lastIndexOf('/');

							if (i < 0)
								i = displayName.lastIndexOf('\\');

							if (i >= 0)
								displayName = displayName.substring(i + 1);
						}

						// Both byte counts are cast to int for setProgress.
						final Notification notification = getNotificationBuilder()
							.setContentText(displayName)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();

						// Uses the same id passed to startForeground, so it updates the foreground
						// notification in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
            }

            if ("com.ixrovo.myapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
            	String key = in.getStringExtra("com.ixrovo.myapp.extra.FROM_URI");

            	if (key != null && key.length() > 0) {
            		if (isCurrentFile || cache.isDownloaded(key)) {
					    cache.setState(key, CacheItem.CacheState.CANCELLED);

					    // Only downloads counted by this service are counted down; others just get
					    // their state set.
					    if (isCurrentFile || isPending(key)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}

							activeCount--;

							if (activeCount <= 0) {
								activeCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
                }
				}
            }

            if ("com.ixrovo.myapp.FileDownloader.broadcast.ERROR".equals(action)) {
            	String key = in.getStringExtra("com.ixrovo.myapp.extra.FROM_URI");

            	if (key != null && key.length() > 0) {
            		if (isCurrentFile || cache.isDownloaded(key)) {
					    cache.setState(key, CacheItem.CacheState.ERROR);

						String message = in.getStringExtra("com.ixrovo.myapp.extra.ERROR_MESSAGE");

						// A non-empty message is forwarded with the key; otherwise a generic error
						// with an empty FILE is sent.
						if (message != null && message.length() > 0) {
							broadcastErrorMessage(key, message);
						} else broadcastError();

						if (isCurrentFile || isPending(key)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}

							activeCount--;

							if (activeCount <= 0) {
								activeCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
            }
        }
	}

	/**
	 * Shares its action with broadcastErrorMessage but carries no ERROR_MESSAGE and an empty FILE.
	 */
	final void broadcastError() {
		Intent i = new Intent();
		i.setAction("com.ixrovo.myapp.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ixrovo.myapp.extra.FILE", "");
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * With MERGE_AND_DELETE, a loaded map from another file is folded into the current file and
	 * that other file is removed; without it, only a load for currentFilename is taken up.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent in) {
            final String action = in.getAction();

            if ("com.ixrovo.myapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            	String filename = in.getStringExtra("com.ixrovo.myapp.extra.FILENAME");

            	if (filename != null && filename.length() > 0) {
					// Example: current file A and loaded file B. B's map gets A's items, becomes
					// the current map and is stored under A. B's file is deleted, B is marked not
					// found and its registry entry goes. A fresh change stamp makes the next save
					// write A.
					if (in.getBooleanExtra("com.ixrovo.myapp.extra.MERGE_AND_DELETE", false)) {
						boolean changed = false;

						if (filename.length() > 0 && !filename.equals(currentFilename)) {
							AudioCacheMap newCache = getCacheMap(filename);

							// If no map is registered under the loaded name, nothing changes and
							// no LOADED broadcast is sent.
							if (newCache != null) {
								newCache.deleteListener = deleteListener;
								newCache.statusListener = cacheListener;

								if (newCache != cache && cache != null)
									newCache.mergeFrom(cache);

								cache = newCache;

								// The merged map is stored under currentFilename, not filename,
								// so the entry for filename is removed below.
								putCacheMap(currentFilename, cache);
								File loadedFile = getFileStreamPath(filename);
								String path = loadedFile.getAbsolutePath();

								// The delete result is not used.
								if (loadedFile.exists()) {
									AsyncFileDeleter deleter = new AsyncFileDeleter(
										new AsyncFileDeleter.DeleteCallback() {
											@Override
											public void onDeleted(boolean result) {
											}
										});

									deleter.execute(path);
								}

								markNotFound(AudioCacheService.this, filename);

								if (cacheMaps != null)
									cacheMaps.remove(filename);

								changed = true;
							}
						}

						if (changed) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFilename)) {
						openFile(filename, true);

						if (filename.equals(pendingFilename))
							pendingFilename = "";

						// Stamped so the merged map counts as unsaved.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loaderFilename = "";
					}
				}
            }

            // Only a cancel for the file this service asked to load is forwarded.
            if ("com.ixrovo.myapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            	String filename = in.getStringExtra("com.ixrovo.myapp.extra.FILENAME");

            	if (filename != null && filename.equals(loaderFilename)) {
					broadcastCancelled(filename);
					loaderFilename = "";
				}
            }

            if ("com.ixrovo.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
            	String filename = in.getStringExtra("com.ixrovo.myapp.extra.FILENAME");
				// In merge mode the file is only flagged; markNotFound ignores a null or empty
				// name.
				if (in.getBooleanExtra("com.ixrovo.myapp.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loaderFilename)) {
						broadcastError();
						loaderFilename = "";
					}
				}
            }


            if ("com.ixrovo.myapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            	String filename = in.getStringExtra("com.ixrovo.myapp.extra.FILENAME");

            	// Errors from merge loads are not forwarded.
            	if (!in.getBooleanExtra("com.ixrovo.myapp.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loaderFilename)) {
					broadcastError();
					loaderFilename = "";
				}
            }
        }
	}

	/**
	 * Each result is taken only for the file in saverFilename; clearing that field lets the same
	 * file be saved again, and any pending load starts after the save ends either way.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent in) {
            final String action = in.getAction();

            if ("com.ixrovo.myapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            	String filename = in.getStringExtra("com.ixrovo.myapp.extra.FILENAME");

            	if (filename != null && filename.equals(saverFilename)) {
					// Uses the save's start time, not now, so changes made during the save remain
					// unsaved.
					lastSaveTime = saveStartTime;
					broadcastSaved(filename);
					saverFilename = "";

					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
            }

            if ("com.ixrovo.myapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            	String filename = in.getStringExtra("com.ixrovo.myapp.extra.FILENAME");

            	if (filename != null && filename.equals(saverFilename)) {
					broadcastCancelled(filename);
					saverFilename = "";

					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
            }

            if ("com.ixrovo.myapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            	String filename = in.getStringExtra("com.ixrovo.myapp.extra.FILENAME");

            	if (filename != null && filename.equals(saverFilename)) {
					broadcastError();
					saverFilename = "";

					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
            }
        }
	}

	/**
	 * Completes the bookkeeping for downloads that were handed to AudioCacheUpdater because they
	 * belonged to another file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent in) {
            final String action = in.getAction();

            if ("com.ixrovo.myapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
            	String key = in.getStringExtra("com.ixrovo.myapp.extra.KEY");

            	if (key != null && key.length() > 0) {
            		String path = in.getStringExtra("com.ixrovo.myapp.extra.PATH");

					if (in.getBooleanExtra("com.ixrovo.myapp.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = in.getParcelableExtra("com.ixrovo.myapp.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

            		// Counts down only keys this service marked pending; other keys just get the
            		// DOWNLOADED broadcast.
            		if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

					    broadcastDownloaded(key, path);

						activeCount--;

						if (activeCount <= 0) {
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
            } else if ("com.ixrovo.myapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
            	// Cancel and error only count down pending keys and send no broadcast of their
            	// own.
            	String key = in.getStringExtra("com.ixrovo.myapp.extra.KEY");

            	if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					activeCount--;

					if (activeCount <= 0) {
						activeCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
            } else if ("com.ixrovo.myapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
            	String key = in.getStringExtra("com.ixrovo.myapp.extra.KEY");

            	if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					activeCount--;

					if (activeCount <= 0) {
						activeCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
            }
        }
	}

	/**
	 * loaderFilename is set before the start so a second request for the same name is refused; a
	 * pending load for the same file is cleared since it is now started.
	 */
	final void startLoader(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loaderFilename)) {
			Intent i = new Intent(this, AudioCacheLoader.class);
			i.putExtra("com.ixrovo.myapp.extra.FILENAME", filename);

			loaderFilename = filename;
			startService(i);

			if (filename.equals(pendingFilename))
				pendingFilename = "";
		}
    }

	/**
	 * filename must not be null. Files flagged not found and the current file are skipped. The
	 * merge load does not set loaderFilename, so it neither blocks nor is blocked by a normal
	 * load.
	 */
	public final void loadIfMissing(String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;

			if (filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

				if (prefs != null)
					notFound = prefs.getBoolean("notfound_" + filename, false);
			}

			if (!notFound && !filename.equals(currentFilename)) {
				Intent i = new Intent(this, AudioCacheLoader.class);
				i.putExtra("com.ixrovo.myapp.extra.FILENAME", filename);
				i.putExtra("com.ixrovo.myapp.extra.MERGE_AND_DELETE", true);
				startService(i);
			}
		}
	}

	/**
	 * Each helper sends an AudioCache broadcast with the default category; downloads identify the
	 * item by FROM_URI and the file by TO_PATH.
	 */
	final void broadcastDownloading(String fromUri, String toPath) {
		Intent i = new Intent();
		i.setAction("com.ixrovo.myapp.AudioCache.broadcast.DOWNLOADING");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ixrovo.myapp.extra.FROM_URI", fromUri);
		i.putExtra("com.ixrovo.myapp.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(i);
	}

	final void broadcastLoaded(String filename) {
		Intent i = new Intent();
		i.setAction("com.ixrovo.myapp.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ixrovo.myapp.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(i);
	}

	final void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction("com.ixrovo.myapp.AudioCache.broadcast.SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ixrovo.myapp.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(i);
	}

	final void broadcastCancelled(String filename) {
		Intent i = new Intent();
		i.setAction("com.ixrovo.myapp.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ixrovo.myapp.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(i);
	}

	final void broadcastDeleted(String key, String path) {
		Intent i = new Intent();
		i.setAction("com.ixrovo.myapp.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ixrovo.myapp.extra.FROM_URI", key);
		i.putExtra("com.ixrovo.myapp.extra.TO_PATH", path);

		broadcastManager.sendBroadcast(i);
	}

	final void broadcastDownloaded(String key, String path) {
		Intent i = new Intent();
		i.setAction("com.ixrovo.myapp.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ixrovo.myapp.extra.FROM_URI", key);
		i.putExtra("com.ixrovo.myapp.extra.TO_PATH", path);

		broadcastManager.sendBroadcast(i);
	}

	/**
	 * FILE holds a download key or a cache file name, depending on the caller.
	 */
	final void broadcastErrorMessage(String file, String message) {
		Intent i = new Intent();
		i.setAction("com.ixrovo.myapp.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ixrovo.myapp.extra.ERROR_MESSAGE", message);
		i.putExtra("com.ixrovo.myapp.extra.FILE", file);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Returns true at once when the key is already pending, so a key is never counted twice.
	 * The service goes to the foreground only when it starts a download. It returns false when
	 * there is no usable cache or key, or when the network is down.
	 */
	public final boolean enqueueDownload(final String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A key already pending returns true at once, so it never adds to activeCount twice.
		if (isPending(key))
			return true;

		if (cache != null && key != null && key.length() > 0) {
			// With overwrite false, an item whose file still exists is marked READY and reported
			// ALREADY_IN_CACHE; if the file is gone, a fresh download follows.
			if (!overwrite && cache.isCached(key)) {
				String path = cache.getPath(key);
				File file = new File(path);

				if (file.exists()) {
					cache.setState(key, CacheItem.CacheState.READY);
					Intent i = new Intent();
					i.setAction("com.ixrovo.myapp.AudioCache.broadcast.ALREADY_IN_CACHE");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.ixrovo.myapp.extra.FROM_URI", key);
					i.putExtra("com.ixrovo.myapp.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(i);
					return true;
				}
			}

			// Without a network nothing is queued and the method returns false.
			if (NetworkState.isNetworkAvailable()) {
				final Notification notification = getNotificationBuilder().setContentText("")
						.build();

				// Counted before startForeground; each end branch of the receivers subtracts one.
				activeCount++;

				startForeground(R.id.audio_download_notification, notification);

				cache.setState(key, CacheItem.CacheState.QUEUED);
				// ensure the directory exists
				new File(cache.getDirectory()).mkdirs();
				// The download goes to the item's temp path, which is stored as its path and then
				// read back for TO_PATH.
				String tempPath = cache.getTempPath(key);
				cache.setPath(key, tempPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.ixrovo.myapp.extra.FROM_URI", key);
				intent.putExtra("com.ixrovo.myapp.extra.TO_PATH", cache.getPath(key));
				intent.putExtra("com.ixrovo.myapp.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.ixrovo.myapp.extra.AUTOPLAY", autoplay);
				// Tags the download with the file current at queue time so the receivers can
				// compare it later.
				intent.putExtra("com.ixrovo.myapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.ixrovo.myapp.extra.TIMESTAMP", System.currentTimeMillis());

				if (autoplayIntent != null)
					intent.putExtra("com.ixrovo.myapp.extra.AUTOPLAY_INTENT", autoplayIntent);

				// The overwrite argument only decides whether the cache check above runs; the
				// downloader is always sent OVERWRITE false.
				intent.putExtra("com.ixrovo.myapp.extra.OVERWRITE", false);
				ArrayList<String> mimeTypes = new ArrayList<String>();
				mimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.ixrovo.myapp.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
				startService(intent);
				// Marked pending after the start, completing the one count per key that the early
				// return relies on.
				addPending(key);
				return true;
			}
		}
	
		return false;
	}

	/**
	 * Sends a cancel only while the item is QUEUED or DOWNLOADING; pendingDownloads and
	 * activeCount are left to the receivers' CANCELLED branch.
	 */
	public final void cancelDownload(String key) {
		if (cache != null && key != null && key.length() > 0) {
			CacheItem.CacheState state = cache.getState(key);

			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				Intent i = new Intent("com.ixrovo.myapp.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				i.putExtra("com.ixrovo.myapp.extra.FROM_URI", key);
				i.putExtra("com.ixrovo.myapp.extra.TIMESTAMP", System.currentTimeMillis());
				i.putExtra("com.ixrovo.myapp.extra.AUDIO_CACHE_FILENAME", currentFilename);

				startService(i);
			}
		}
	}

	public final boolean downloadFile(String key) {
		// Same as enqueueDownload with no overwrite, no autoplay and no PendingIntent.
		return enqueueDownload(key, false, false, null);
	}

	/**
	 * Needs a map, a non-empty key and a network, and returns true for any cached key even when
	 * its path is empty. An existing file is deleted in the background and the callback updates
	 * the item. A missing file resets the item at once.
	 */
	public final boolean deleteCached(final String key) {
		if (cache != null && key != null && key.length() > 0) {
			if (NetworkState.isNetworkAvailable()) {
				if (cache.isCached(key)) {
					final String path = cache.getPath(key);

					if (path != null && path.length() > 0) {
						File file = new File(path);

						if (file.exists()) {
							AsyncFileDeleter deleter = new AsyncFileDeleter(
								new AsyncFileDeleter.DeleteCallback() {
									@Override
									public void onDeleted(boolean result) {
										if (result) {
											cache.setStored(key, false);
											cache.setState(key, CacheItem.CacheState.READY);
											broadcastDeleted(key, path);
										} else {
											broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
										}
									}
								});

							deleter.execute(path);
						} else {
							cache.setStored(key, false);
							cache.setState(key, CacheItem.CacheState.READY);
						}
					}

					return true;
				}
			}
		}

		return false;
	}

}
