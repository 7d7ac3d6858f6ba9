/*
 * Runs an audio playlist screen: it shows the tracks in a RecyclerView and drives playback through
 * a bound AudioService. The playlist either comes from resource arrays or is loaded, expanded and
 * saved by the Audio341930_PlaylistManager service. Intents go out to the services and results
 * come back as local broadcasts, received by inner receivers that are registered in onStart and
 * unregistered in onStop. On connect, the activity and the player service settle on one shared
 * Playlist. After that, state broadcasts and a one-second progress runnable keep the seek bar,
 * times, title and play/pause buttons current. Context-menu actions set ringtones through a chain
 * of permission steps, share text, look up track info into a managed dialog, or drive cache
 * downloads.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio341930 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Managed-dialog ids for showDialog/removeDialog: DIALOG_GET_TRACK_INFO is the progress dialog
	 * shown while a lookup runs, and DIALOG_SHOW_TRACK_INFO shows the collected fields.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * The first three codes serve both as permission request codes and as values of
	 * pendingRequestCode; the switches in requestRingtonePermission and onRequestPermissionsResult
	 * map them one-to-one to RingtoneManager types. REQUEST_WRITE_SETTINGS is only used with
	 * startActivityForResult.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Context-menu group ids. onCreateContextMenu puts the track index in the item id, so
	 * onContextItemSelected reads the action from the group and the track from the id.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;

	/**
	 * 86,400,000 ms is 24 hours (24 × 60 × 60 × 1000), sent to the manager as the maximum age of
	 * the saved playlist file.
	 */
	private static final long PLAYLIST_TIMEOUT = 86400000L;

	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" theme is enabled.
	 */
	private static AndromoActivity.ThemeChecker helper = new AndromoActivity.ThemeChecker();

	private int toolbarColor;
	private String statusText;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;

	/**
	 * Text shown by the track-info dialog. fillTrackInfo writes it, onPrepareDialog reads it, and
	 * onSaveInstanceState/onCreate carry it across recreation so the dialog can be rebuilt.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched and the AsyncTask doing it. showTrackInfo, the progress
	 * dialog's cancel listener and onDestroy clear them. A non-null pendingTrackItem in saved
	 * state marks onCreate as restarting.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask pendingTask;
	/**
	 * URL of the last live stream whose lookup returned StreamInfo.empty(); isNewTrackInfo
	 * compares against it to skip querying that stream again. Being volatile, a write made on one
	 * thread is seen on another.
	 */
	volatile String lastBadHtml;

	/**
	 * playlistExpandable selects the manager-service path (load, expand, save) over building the
	 * playlist directly from resources. autoPlayPending asks for track 0 to play once the service
	 * and playlist are both ready.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainedInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshInProgress means the refresh progress should be shown as soon as the menu item
	 * exists. needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshInProgress;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheListener serviceListener;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not yet resolved; onCreate replaces it with AppNameResolver's default id.
	 */
	int appNameResId = -1;
	/**
	 * A ringtone request carried across the confirm dialog, the system settings screen and the
	 * permission callback. -1 in either field means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused so that a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Starting tints, replaced by applyThemeColors. The highlight tint marks active controls, the
	 * dim tint marks the shuffle and repeat indicators when they are off.
	 */
	private int highlightColor = -536870913;
	private int dimColor = -536870913;

	/**
	 * serviceBinding is set when bindService is issued, serviceBound when the connection arrives.
	 * onStart binds only when both are false, which prevents a second bind while one is in flight,
	 * and onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * These flags gate both the context-menu entries and their handlers; shareVisible controls the
	 * toolbar share action.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	/**
	 * Flipped on each blinker tick, so successive ticks alternate between showing and hiding the
	 * current-time text.
	 */
	private boolean blinkState = false;
	/**
	 * Created during construction, so it posts to the looper of the thread that builds the
	 * activity; track-info dialog changes go through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * rotation is captured once in onCreate. autoPlayTrack comes from the "AutoPlayTrack" intent
	 * extra, with -1 meaning none, and is reset to -1 once used.
	 */
	private int rotation = -1;
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService. On connect it adopts or supplies the playlist, runs any pending
	 * autoplay and syncs the indicators; the reference is taken from the ServiceBinder's
	 * serviceRef.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder serviceBinder) {
			// We've bound to the player service; get its instance from the binder.
			audioService = (AudioService) ((ServiceBinder) serviceBinder)
					.serviceRef.get();
			// Set before refreshPlaybackUi so the refresh and isPlayingCurrentPlaylist see the
			// connected service.
			serviceBound = true;

			refreshPlaybackUi();

			// When reconnecting to a service paused on this playlist, the time display starts
			// blinking, the same as when a Paused broadcast arrives.
			if (audioService != null
					&& isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				// We are paused.
				if (blinker != null) {
					blinker.start();
				}
			}

			// Reconciles the two copies. If the service holds a non-empty copy of the same
			// playlist, the activity switches to that object so both share its index and modes. If
			// the service has nothing, it receives ours. If it holds a different playlist, the
			// activity leaves it alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null
						&& servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Take over the service's copy of this playlist.
						playlist = servicePlaylist;
						// Clears the start offset and play-on-load, so handing over the playlist
						// does not itself start playback.
						audioService.startPosition = 0;
						audioService.setPlayOnLoad(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Give AudioService the current playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setPlayOnLoad(false);
				}

				// An explicit track from the launching intent takes precedence over a pending
				// request for track 0. Both are cleared so a later reconnect does not play again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Indicators follow the saved preferences, not the service, so they match what the
			// menus show.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag changes; audioService keeps its last reference until onDestroy clears
			// it.
			serviceBound = false;
		}
	};

	// Cache Service.
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder serviceBinder) {
			// We've bound to the cache service; get its instance from the binder.
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder)
					.serviceRef.get();
			cacheBound = true;

			// Tells the cache service which file to use, then has it load this screen's own cache
			// file if it is missing.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfMissing("Audio341930_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// serviceListener is dropped together with the connection.
			cacheBound = false;
			serviceListener = null;
		}
	};

	/**
	 * Tick body for the paused state: it toggles the current-time text between visible and
	 * invisible. stopBlinking stops it and forces the text visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Pulls the position from the service into the seek bar and time label. A position of -1 shows
	 * "0:00". It re-posts itself every 1000 ms while the service reports playing, so the updates
	 * stop on their own after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			int position;

			if (audioService != null && seekBar != null) {
				position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);

					setCurrentTime(TimeFormat.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					// Call setProgress() every second to update the seek bar.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. Example: title "Song", album "", artist "Band", year
	 * "1999" gives "Song (Band, 1999)", and "Song (Album, Band, 1999)" when all three are set. A
	 * remote item gets " " plus its URL appended. With no title the URL alone is used, and a null
	 * item gives an empty name. The result is wrapped in R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String name = "";

		if (audioItem != null) {
			String album, artist, title, year;
			boolean hasAlbum, hasArtist, hasTitle, hasYear;

			title = audioItem.title;
			hasTitle = title != null && title.length() > 0;
			if (hasTitle) {
				name = title;

				album = audioItem.album;
				artist = audioItem.artist;
				year = audioItem.year;

				hasAlbum = album != null && album.length() > 0;
				hasArtist = artist != null && artist.length() > 0;
				hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					name += " (";

					if (hasAlbum) {
						name += album;

						if (hasArtist) {
							name += ", " + artist;
						}

						if (hasYear) {
							name += ", " + year;
						}
					} else if (hasArtist) {
						name += artist;

						if (hasYear) {
							name += ", " + year;
						}
					} else if (hasYear) {
						name += year;
					}

					name += ")";
				}

				if (audioItem.isRemote()) {
					if (name.length() > 0) {
						name += " ";
					}
					name += audioItem.url;
				}

			} else {
				String url = audioItem.url;
				if (url != null && url.length() > 0) {
					name = audioItem.url;
				}
			}
		}

		return getString(R.string.listening_to, name);
	}

	/**
	 * The track index is stored in pendingTrackIndex.
	 * onRequestPermissionsResult reads it back as the position to set.
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// Once the storage permission is held, the method falls through to the switch below and
		// sets the sound at once. Otherwise it shows a rationale dialog or asks the system, and
		// returns with the request left pending.
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {

			// Provide an additional rationale to the user. This would happen if the
			// user denied the permission previously.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				final String message = getString(R.string.file_save_permission_request);
				// The positive button asks for the permission with the stored code, so
				// onRequestPermissionsResult receives the same code and reads pendingTrackIndex.
				// Negative, any other button, or cancel drops the pending request.
				showConfirmDialog(message, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio341930.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;

						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});

				return;
			}

			// The system answers in onRequestPermissionsResult, which uses pendingTrackIndex as
			// the track to set.
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			return;
		}

		// An unknown code matches no case, but the pending values below are still cleared.
		switch (requestCode) {
		case REQUEST_RINGTONE:
			setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_NOTIFICATION_SOUND:
			setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_ALARM_SOUND:
			setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the manager service to load the saved playlist JSON if it is no older than
	 * timeoutMilliSecs. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * to PlaylistManagerReceiver, and NOT_LOADED starts an expansion.
	 */
	private void loadPlaylist(long timeoutMilliSecs) {
		Intent intent = new Intent(
				"com.ixrovo.myapp.Audio341930.PlaylistManager.action.LOAD", null, this,
				Audio341930_PlaylistManager.class);
		intent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.FILENAME", "Audio341930_playlist.json");
		intent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMilliSecs);

		startService(intent);
	}

	/**
	 * Copies an item and optional stream info into the dialog fields. Example: item title "Tune"
	 * with song title "Live set" gives "Tune", two line separators, then "Live set". A non-zero
	 * status picks the online string. Artist, album and year are blanked, so onPrepareDialog hides
	 * those rows; with no info, or the empty instance (compared by reference), the shoutcast block
	 * is empty too.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcast;

		if (info != null && info != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getSongTitle()
					: item.title;

			int statusId = (info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;

			StringBuilder buffer = new StringBuilder();
			buffer.append(getString(statusId));
			buffer.append(lineSeparator);
			buffer.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
			buffer.append(lineSeparator);
			buffer.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
			buffer.append(lineSeparator);
			buffer.append(getString(R.string.metadata_max_listeners, info.maxListeners));
			buffer.append(lineSeparator);
			buffer.append(getString(R.string.metadata_bitrate, info.bitrate));
			shoutcast = buffer.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Ends a lookup: it clears the pending task first, so cancelling the progress dialog no longer
	 * cancels anything. The dialog work is posted to the handler because callers include task
	 * callbacks. showingTrackInfo is set before showDialog because onPrepareDialog fills the view
	 * only while that flag is true.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		pendingTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNewTrackInfo(item.url);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL and unknown modes reset the shuffle drawable with the dim tint. SHUFFLE only
	 * switches the tint to highlight and keeps the current drawable.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's copy, then records it under
	 * "PLAYLIST_MODE", which getSavedShuffleMode reads. Turning shuffle on shuffles the local
	 * playlist; the service copy is shuffled as well unless hasSameTracks reports it matches the
	 * local one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle(); // When turning shuffle ON.
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			// When turning shuffle ON.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffleServicePlaylist = true;
				if (playlist != null) {
					shuffleServicePlaylist = !servicePlaylist.hasSameTracks(playlist);
				}

				if (shuffleServicePlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF dims the plain repeat icon, ONE_TRACK highlights the repeat-one icon, and ALL_TRACKS
	 * highlights the plain icon. The SRC_IN filter set last is the one that stays.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				int color = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
				view.setColorFilter(color);
				view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Pushes the mode to the service first, then the local playlist, then the indicator, and
	 * records it under "REPEAT_MODE" for getSavedRepeatMode and the options menu.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Both buttons share one listener, so callers tell them apart with BUTTON_POSITIVE and
	 * BUTTON_NEGATIVE. Back or a touch outside the dialog reaches cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
										  DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * The pause button shows only when playing is true and the service is playing this playlist.
	 * Playing some other playlist leaves the play button visible here. Both views are looked up
	 * lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Only one of the play and pause buttons is visible at a time.
		final boolean showPause = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False without a connected cache service or with a null or empty name; otherwise it checks
	 * the file at the path the cache service resolves. CacheSyncTask calls it from its background
	 * thread.
	 */
	private boolean cacheFileExists(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getCachePath(filename)).exists();
	}

	/**
	 * False for a null URL or for the stream last recorded in lastBadHtml; the info lookup uses it
	 * to skip that stream's remote query.
	 */
	private boolean isNewTrackInfo(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * On API levels where the app may not write system settings, the positive button opens the
	 * system screen for this package. onActivityResult with REQUEST_WRITE_SETTINGS then resumes
	 * through requestRingtonePermission using the stored code and index.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		final String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;

				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.ixrovo.myapp"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;

				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands a freshly loaded playlist to the service without losing its place. If the service copy
	 * is neither equal to the local playlist nor the same playlist, nothing is handed over.
	 * Otherwise the current track is found again: the service's index is kept when its item still
	 * matches, else the item is searched by identity and then by URL. Example: service on item X
	 * at index 3, X now at 5 in the new list, so the new playlist's current index becomes 5.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int newIndex = servicePlaylist.currentIndex();
					if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex),
							audioService.getCurrentItem())) {
						// Find the service's current track within the refreshed playlist.
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newIndex = newPlaylist.indexOf(currentItem);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							newIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}

				// Favor state from service over default state.
				newPlaylist.playerState = audioService.getState();
			}

			// Reached also when the service has no playlist yet, so a new list is given to it
			// directly.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Ignores null or empty text; otherwise it reuses one Toast so a rapid series of messages
	 * replaces the text.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * With -1 the highlight comes from the toolbar theme's text color; if that theme attribute is
	 * missing, the previous highlight stays. The dim tint is the theme's secondary text color,
	 * with the highlight as fallback. Transport controls, title and times get the highlight; the
	 * shuffle and repeat indicators start dim until update*Indicator retints them. onCreate calls
	 * it with -1, and onToolbarSwatchReady calls it with the swatch's title color.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int style = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (style != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, style));
				highlightColor = color;
			}
		} else {
			highlightColor = color;
		}

		dimColor = highlightColor;
		int style = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (style != 0) {
			dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, style), highlightColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(highlightColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(highlightColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(highlightColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and for ringtones a telephony device. Each failure shows a long toast. On success,
	 * SetRingtoneService gets the item, the playlist folder and the type; its outcome is broadcast
	 * to SetRingtoneReceiver.
	 */
	private void setRingtone(int position, int type) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem audioItem;

			if (playlist != null) {
				audioItem = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;

				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						String label = getRingtoneTypeLabel(type);
						String text = getString(R.string.unable_to_set_live_stream, label);

						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					} else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();

					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixrovo.myapp.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.ixrovo.myapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixrovo.myapp.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}

		} else {
			String label = getRingtoneTypeLabel(type);
			String text = getString(R.string.unable_to_set_no_external_storage, label);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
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
	 * Sets the local current index, then reads the item at the same index from the adapter;
	 * without that item or a service nothing is sent. The playlist is handed over before the play
	 * intent so the service resolves TRACK_INDEX against it.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter
				.getItem(index) : null;

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setPlayOnLoad(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.ixrovo.myapp.extra.TRACK_INDEX", index);
			startService(intent);

			// refreshPlaybackUi replaces the title only while trackTitleView is null or the title
			// is no_track, so nulling the view lets the new track's text appear.
			trackTitleView = null; // So refresh will set it based on statusText.

			// When not yet bound, binding with the same intent lets onServiceConnected refresh the
			// UI once the service is up.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String buildEventName() {
		String name = "Audio";
		name = name.toLowerCase();
		name += "_event";
		return name;
	}

	/**
	 * Only the three RingtoneManager types have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int type) {
		String label;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return label;
	}

	/**
	 * statusText keeps the last title even when the view cannot be found. It is saved in instance
	 * state and compared against no_track by refreshPlaybackUi and the receivers.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Rebuilds the playlist from resource arrays through the manager service. The expander-built
	 * playlist, with folder, saved modes and the class name as id, is stored as the manager's
	 * current playlist before EXPAND is sent. The manager later broadcasts PLAYLIST_EXPANDED, and
	 * the refresh progress stays up until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.ixrovo.myapp.Audio341930.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio341930_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio341930/playlist_818603_702461_341930";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.id = getClass().getName();

		Audio341930_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio341930_track_files);
		intent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio341930_track_titles);
		intent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio341930_track_descriptions);
		intent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio341930_track_types);
		intent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.FILENAME", "Audio341930_playlist.json");
		intent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		updateRefreshVisibility();
	}

	/**
	 * Creates the adapter on first use and afterwards swaps in the current playlist, then scrolls
	 * to the "listIndex" that savePlaylistState stored. Autoplay plays only if the service is
	 * stopped, or paused on another playlist. Example: service paused on this same playlist gives
	 * autoPlay = true, neither condition holds, and the paused track is left as is. An explicit
	 * autoPlayTrack is cleared whether or not it played.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		boolean autoPlay;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio341930));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				autoPlay = playlist.isSamePlaylist(audioService.getPlaylist());
				// Because && binds tighter, this reads isStopped() || (isPaused() && !autoPlay).
				if (audioService.isStopped() || audioService.isPaused() && !autoPlay) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				// With no pending request the method returns before touching the service.
				if (!autoPlayPending) {
					return;
				}

				autoPlay = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !autoPlay) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * A fixed-name preferences file holding the shuffle and repeat modes. List position and player
	 * state go to getPreferences instead, which is private to this activity class.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.ixrovo.myapp.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The default applies when "REPEAT_MODE" has never been written. The fallback to the playlist,
	 * the service, then OFF runs only if no preferences object is returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String type = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(type);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same scheme as getSavedRepeatMode, under the "PLAYLIST_MODE" key with SEQUENTIAL as the
	 * default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String type = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(type);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible (-1). It also
	 * stores the player state and current track when a playlist exists. Nothing is saved without a
	 * layout manager.
	 */
	private void savePlaylistState() {
		int firstPosition;

		if (layoutManager != null) {
			firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == -1) {
				firstPosition = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// Only the index of the top row in the viewport is saved.
					editor.putInt("listIndex", firstPosition);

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
	 * True only with a service whose playlist isSamePlaylist as the local one; most UI updates and
	 * broadcast handling are gated on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below API 23 (M) there is no runtime write-settings grant, so the method reports true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, a device without a phone
	 * radio, returns false.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With the menu item present, its action view is expanded at once and the flag ends up false.
	 * Without it, refreshInProgress is set so onCreateOptionsMenu expands the item once the menu
	 * is built.
	 */
	private void updateRefreshVisibility() {
		boolean needActionProgress = true;

		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			needActionProgress = false;
		}

		refreshInProgress = needActionProgress;
	}

	/**
	 * Collapses the action view when present and clears the flag, so a rebuilt menu does not show
	 * progress again.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshInProgress = false;
	}

	/**
	 * The seek bar is looked up on every call because onStop nulls it. With no service playing
	 * this playlist, the controls reset to zeros and no_track, blinking stops, and the list is
	 * redrawn. Otherwise the seek range becomes the duration, position -1 shows 0, and the
	 * progress runnable is posted while playing.
	 */
	private void refreshPlaybackUi() {
		int duration, position;
		String timeLabel;

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				timeLabel = "0:00";
				setCurrentTime(timeLabel);
				setTotalTime(timeLabel);

				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			seekBar.setEnabled(true);

			if (audioService.hasMedia()) {
				duration = audioService.getDuration();
				seekBar.setMax(duration);

				// Only a missing view or the no_track placeholder is replaced, so a title set by a
				// broadcast or an error message is kept.
				if (trackTitleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					timeLabel = TimeFormat.format(position);
				} else {
					seekBar.setProgress(0);
					timeLabel = "0:00";
				}
				setCurrentTime(timeLabel);

				duration = audioService.getDuration();
				if (duration != -1) {
					timeLabel = TimeFormat.format(duration);
				} else {
					timeLabel = "0:00";
				}
				setTotalTime(timeLabel);

				if (audioService.isPlaying()) {
					// Call setProgress() every second to update the seek bar.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// Reinstalled on each refresh. Only user drags act: they seek when the service is
			// playing this playlist, and update the time label whenever a service exists.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormat.format(progress));
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is placed in the manager's static slot before SAVE is sent, so the service
	 * saves this object; reversing the two steps would save whatever the slot held before.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.ixrovo.myapp.Audio341930.PlaylistManager.action.SAVE", null, this,
				Audio341930_PlaylistManager.class);
		intent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.FILENAME", "Audio341930_playlist.json");

		Audio341930_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Restores visibility, so stopping in the hidden half of a blink does not leave the time
	 * blank.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(int index) {
		// Negative indexes are ignored, so there is no play request for a position that does not
		// exist.
		if (index < 0) {
			return;
		}

		playTrack(index);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Built only for a valid index. The track-info entry needs a non-null item, and the ringtone
	 * entry also needs a telephony device, matching the check in setRingtone.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Only offer ringtones on devices with telephony.
			if (ringtoneAllowed && isPhoneDevice()) {
				menu.add(MENU_GROUP_RINGTONE, index, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(MENU_GROUP_ALARM_SOUND, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(MENU_GROUP_SHARE, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio341930_activity_title);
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
	 * The up/parent navigation is reachable only when the material theme is enabled.
	 */
	@Override
	protected boolean isParentReachable() {
		return helper.isThemeEnabled(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Back from the system write-settings screen, the permission is checked again instead of
	 * trusting resultCode. If it was granted and a request is pending, the chain continues into
	 * the storage-permission step; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRequestCode,
							pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}

			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport and indicator buttons. Play, pause and stop go to the service as
	 * intents, with play sending the local current index.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		Intent intent;

		switch (v.getId()) {
		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.ixrovo.myapp.extra.TRACK_INDEX", (playlist != null) ? playlist.currentIndex() : 0);
				intent.putExtra("com.ixrovo.myapp.extra.PLAYER_TYPE", 0);
				startService(intent);
				buildEventName();
				getActivityTitleForAnalytics();
			}
			break;

		case R.id.pause:
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			break;

		// When the service is on another playlist, prev and next only move the local current index
		// and redraw the list; nothing plays.
		case R.id.prev:
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getPrevAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.next:
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceCause.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;

		// Toggles from the saved mode rather than the playlist's, so the button agrees with the
		// options menu.
		case R.id.indicator_shuffle:
			Playlist.ShuffleMode newShuffleMode;
			int resId;

			// getSavedShuffleMode() handles null playlist.
			if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
				resId = R.string.audio_shuffle_is_on;
			} else {
				newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				resId = R.string.audio_shuffle_is_off;
			}

			setShuffleMode(newShuffleMode, getString(resId));
			break;

		// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for each new mode.
		case R.id.indicator_repeat:
			Playlist.RepeatMode newRepeatMode;

			Playlist.RepeatMode mode = getSavedRepeatMode();

			switch (mode) {
			case OFF:
				newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(newRepeatMode,
						getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(newRepeatMode,
						getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				newRepeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
				break;
			}

			break;
		}
	}

	/**
	 * The item id is the track index set by onCreateContextMenu, and -1 means the item did not
	 * come from that menu. Handled groups return true even when nothing was done, so the event is
	 * not passed on.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		AudioItem audioItem;
		Intent intent = null;

		switch (item.getGroupId()) {
		// Stores the item and shows the progress dialog; onPrepareDialog starts the actual lookup
		// from pendingTrackItem.
		case MENU_GROUP_TRACK_INFO:
			if (playlist != null) {
				audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioItem.type.isLive();
					pendingTrackItem = audioItem;
					showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			return true;

		// The ringtone, notification and alarm entries check the system write-settings permission
		// first, then external storage inside requestRingtonePermission.
		case MENU_GROUP_RINGTONE:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					requestRingtonePermission(REQUEST_RINGTONE, index);
				} else {
					requestWriteSettingsPermission(REQUEST_RINGTONE, index);
				}
			}
			return true;

		case MENU_GROUP_NOTIFICATION_SOUND:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestRingtonePermission(REQUEST_NOTIFICATION_SOUND, index);
				} else {
					requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, index);
				}
			}
			return true;

		case MENU_GROUP_ALARM_SOUND:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestRingtonePermission(REQUEST_ALARM_SOUND, index);
				} else {
					requestWriteSettingsPermission(REQUEST_ALARM_SOUND, index);
				}
			}
			return true;

		// Shares the text from buildNowPlayingText through an ACTION_SEND chooser, falling back to
		// the app name when it is empty.
		case MENU_GROUP_SHARE:
			if (shareAllowed) {
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						String text = buildNowPlayingText(audioItem);
						if (text.length() == 0) {
							String appName = AppNameResolver.getAppName(this,
									appNameResId);
							text = getString(R.string.listening_to, appName);
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			return true;

		// Queues a download of a non-live, downloadable track together with a PendingIntent that
		// plays it through AudioService afterwards.
		case 11:
			if (playlist != null) {
				audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.type.isLive()) {

					// Each PendingIntent gets a fresh request code from IdGenerator, so two
					// downloads do not share one PendingIntent.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;

					Intent autoplayIntent = new Intent(
							"com.ixrovo.myapp.audio.action.PLAY", null, this,
							AudioService.class);

					autoplayIntent.putExtra(
							"com.ixrovo.myapp.extra.TRACK_INDEX", index);
					autoplayIntent.putExtra(
							"com.ixrovo.myapp.extra.PLAYER_TYPE", 0);

					if (currentPlaylist != null) {
						autoplayIntent.putExtra("com.ixrovo.myapp.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}

					autoplayIntent.putExtra(
							"com.ixrovo.myapp.extra.PLAYLIST_MANAGER_PREFIX",
							Audio341930_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty()) {
						autoplayIntent.putExtra("com.ixrovo.myapp.extra.TITLE",
								title);
					}

					// Load playlist on restart.
					Intent load_intent = Audio341930_PlaylistManager
							.createLoadIntent(this, "Audio341930_playlist.json");
					// The playlist load intent travels inside the play intent, so the service can
					// reload this playlist when it starts without the activity.
					autoplayIntent.putExtra(
							"com.ixrovo.myapp.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), load_intent, 0));

					PendingIntent autoplayPendingIntent = PendingIntent
							.getService(this, requestCode, autoplayIntent, 0);

					// Without a PendingIntent the download is not queued, and the user gets a
					// toast instead.
					if (autoplayPendingIntent == null) {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}

					// The connected cache service is called directly; otherwise a DOWNLOAD intent
					// carries the URL and the autoplay intent.
					if (audioCacheService != null) {
						audioCacheService.enqueueDownload(audioItem.url,
								false, true, autoplayPendingIntent);
					} else {
						intent = new Intent(
								"com.ixrovo.myapp.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"com.ixrovo.myapp.extra.FROM_URI",
								audioItem.url);
						intent.putExtra(
								"com.ixrovo.myapp.extra.AUTOPLAY",
								true);
						intent.putExtra(
								"com.ixrovo.myapp.extra.AUTOPLAY_INTENT",
								autoplayPendingIntent);
						startService(intent);
					}

					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;

		// Downloads a non-live, downloadable track without autoplay, directly or through a
		// DOWNLOAD intent.
		case 12:
			if (playlist != null) {
				audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.type.isLive()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(audioItem.url);
					} else {
						intent = new Intent(
								"com.ixrovo.myapp.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"com.ixrovo.myapp.extra.FROM_URI",
								audioItem.url);
						intent.putExtra("com.ixrovo.myapp.extra.AUTOPLAY",
								false);
						startService(intent);
					}
				}
			}
			return true;

		// Cancelling needs a connected cache service; without one the action does nothing.
		case 13:
			if (playlist != null && audioCacheService != null) {
				audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.url);
				}
			}
			return true;

		// Both groups simply play the track at the index.
		case 14:
		case 15:
			playTrack(index);
			buildEventName();
			getActivityTitleForAnalytics();
			return true;

		// Pauses only when the index is the current track of the playlist the service is playing.
		case 16:
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setPlayOnLoad(false);
					intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			return true;

		// Same check as pause, with the stop action.
		case 17:
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setPlayOnLoad(false);
					intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			return true;

		// Rewinds the track to 0. For the service's current track it also seeks the player to 0;
		// for any other track only the cached progress is reset, which needs the cache service.
		// The list is redrawn only when one of these ran.
		case 18:
			if (audioService != null && playlist != null) {
				boolean done = false;
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

				if (same && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setPlayOnLoad(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
					}
					done = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(index), 0);
					done = true;
				}

				if (done) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;

		// Deletes the cached file, directly or through a DELETE intent to the cache service.
		case 19:
			if (playlist != null) {
				audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCached(audioItem.url);
					} else {
						intent = new Intent("com.ixrovo.myapp.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"com.ixrovo.myapp.extra.FROM_URI",
								audioItem.url);
						startService(intent);
					}
				}
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Inflates the music controls, wires the buttons, restores dialog and refresh state, and then
	 * either starts a playlist load or builds the playlist from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio341930_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null) {
				// Hide the stub if nothing could be inflated.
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// use a linear layout manager
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The recycler view is dereferenced without a check, so the layout must contain
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppNameResolver.getDefaultId(this);
		}

		// restartingApp is true when the info dialog was showing or a lookup was pending. The load
		// below then uses a maximum age of 0, no limit, instead of the timeout.
		boolean restartingApp = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			restartingApp = showingTrackInfo;
			lastBadHtml = savedInstanceState
					.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restartingApp = true;
			}
			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState
					.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshInProgress = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// Get the intent that started this activity.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// While the manager is already loading, no second load is started and only the expand
		// flags are recomputed.
		if (!Audio341930_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio341930_track_types,
					R.array.Audio341930_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// A maximum age of 0 means no age limit.
				long maxAge = (!showingTrackInfo && !restartingApp) ? PLAYLIST_TIMEOUT
						: 0;
				// Expandable playlists load asynchronously; playlist stays null until
				// PLAYLIST_LOADED arrives.
				loadPlaylist(maxAge);
			} else {
				// Non-expandable playlists are built synchronously from the four resource arrays,
				// so the adapter is filled during onCreate.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio341930/playlist_818603_702461_341930";
				Playlist.PlaylistExpander resources = expander.withResources(this,
						R.array.Audio341930_track_files,
						R.array.Audio341930_track_titles,
						R.array.Audio341930_track_descriptions,
						R.array.Audio341930_track_types);
				resources.loadMode = Playlist.LoadMode.AUTOMATIC;
				resources.shuffleMode = getSavedShuffleMode();
				resources.repeatMode = getSavedRepeatMode();
				resources.id = getClass().getName();

				playlist = resources.build();

				refreshPlaylistAdapter();
			}
		} else {
			// A restored instance already carries these flags in its saved state, so they are
			// recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio341930_track_types,
						R.array.Audio341930_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio341930_PlaylistManager.isExpanding(this)) {
				updateRefreshVisibility();
			}
		}

		// Control the volume with phone hardware.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the rotation when this activity is created.
		WindowManager wman = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wman.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Theme colors are applied at once; onToolbarSwatchReady applies them again once a swatch
		// color exists.
		applyThemeColors(-1);
	}

	/**
	 * The info view is kept in trackInfoView so onPrepareDialog can fill it each time the dialog
	 * is shown. OK and cancel clear showingTrackInfo so it is not restored after recreation.
	 * Cancelling the progress dialog cancels the task and removes the dialog, so the next
	 * showDialog builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_SHOW_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface di, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;

		case DIALOG_GET_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			});
			dialog = progressDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * The share action is pinned to the toolbar when shareVisible is true. The refresh item stays
	 * only for expandable playlists, and progress requested before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				updateRefreshVisibility();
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

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info lookup and drops the item and service references before the activity goes
	 * away.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Refresh saves the list position, then re-expands the playlist from resources. Share prefers
	 * the service's now-playing text and URL when it has media, then the local current item, then
	 * the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
			break;

		case R.id.refresh:

			savePlaylistState();

			expandPlaylist();
			buildEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);

				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

				handled = true;
			}
			break;

		case R.id.share:
			String text = "";

			if (audioService != null && audioService.hasMedia()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.url;
				}
			} else if (playlist != null && playlist.currentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				text = buildNowPlayingText(audioItem);
			}

			if (text.length() == 0) {
				String appName = AppNameResolver.getAppName(this, appNameResId);
				text = getString(R.string.listening_to, appName);
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);

			handled = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}

			handled = true;
			break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The list position is saved on every pause, so refreshPlaylistAdapter can scroll back to
		// it.
		savePlaylistState();

		// Detect whether onRetainCustomNonConfigurationInstance() will get
		// called.
		retainedInstance = false;
	}

	/**
	 * For the info dialog, each optional section (heading, divider and text) is visible only when
	 * its text is non-empty, and an empty title shows track_has_no_title. The description scroll
	 * is restored in a posted runnable, so it runs after the view is laid out.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView textView;
		String value;

		if (id == DIALOG_SHOW_TRACK_INFO) {

			if (showingTrackInfo && trackInfoView != null) {
				View label, line;

				textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						value = trackInfoTitle;
					} else {
						value = getString(R.string.track_has_no_title);
					}

					textView.setText(value);
				}

				label = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				label = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				label = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				label = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				label = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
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
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			// Starts the lookup that suits the item. Live streams are queried remotely, local
			// items are read from assets, and others from the file. Each path ends in
			// showTrackInfo(), or in AudioPlayerAltInfoCallback when tags are read.
			final AudioItem item = pendingTrackItem;
			// Only live streams go to the remote query. Assets and files are read by tag tasks
			// whose results reach AudioPlayerAltInfoCallback.
			if (item != null) {
				if (item.type.isLive()) {
					if (isNewTrackInfo(item.url)) {
						pendingTrackItem = item;

						// An empty StreamInfo result records the URL in lastBadHtml before the
						// result is shown, so the next lookup for that stream skips the network.
						RemoteInfoTask task = new RemoteInfoTask(new RemoteInfoTask.SelectionListener() {
							@Override
							public void onResult(StreamInfo info) {
								if (info == StreamInfo.empty()) {
									// Skip querying this stream the next time.
									lastBadHtml = item.url;
								}
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String html, int code) {
							}
						});
						pendingTask = task;
						task.execute(new String[] { item.url });
					} else {
						// Use empty StreamInfo for default error handling.
						showTrackInfo(item, StreamInfo.empty());
					}

					return;
				}

				pendingTrackItem = item;
				TrackInfoCallback listener = new AudioPlayerAltInfoCallback(this, item);

				// Asset paths are prefixed with the playlist folder when it has one: "folder" plus
				// "track.mp3" opens "folder/track.mp3".
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					pendingTask = task;

					try {
						String url = item.url;
						String folder = playlist.folder;
						if (folder != null && !"".equals(folder)) {
							url = folder + "/" + url;
						}

						task.execute(new AssetFileDescriptor[] { getAssets().openFd(url) });
					} catch (IOException e) {
						e.printStackTrace();

						pendingTask = null;
						pendingTrackItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GET_TRACK_INFO);
									showTrackInfo(item, StreamInfo.empty());
								}
							});
						}
					}
					return;
				}

				// Any other item is read by FileInfoTask from its URL.
				FileInfoTask task = new FileInfoTask(listener);
				pendingTask = task;
				task.execute(new String[] { item.url });
				return;
			}

			// With no item to look up, as after a recreation without one, the progress dialog is
			// just removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem submenuItem;
		MenuItem checkableItem;
		SubMenu submenu;

		submenuItem = menu.findItem(R.id.shuffle_mode);
		if (submenuItem != null) {
			submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				int menuId = (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				checkableItem = submenu.findItem(menuId);
				if (checkableItem != null) {
					checkableItem.setChecked(true);
				}
			}
		}

		submenuItem = menu.findItem(R.id.repeat_mode);
		if (submenuItem != null) {
			submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				final Playlist.RepeatMode repeatMode = getSavedRepeatMode();

				int menuId;
				switch (repeatMode) {
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;

				default:
					menuId = R.id.repeat_mode_off;
					break;
				}

				checkableItem = submenu.findItem(menuId);
				if (checkableItem != null) {
					checkableItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The track comes from pendingTrackIndex, not from the result. A grant of the first permission
	 * sets the sound, and the pending values are cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_NOTIFICATION_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_ALARM_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return to the screen, an expandable playlist is expanded again if the manager last
	 * reported EXPANDED, or reloaded within the timeout if it reported SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resumeAds();

			PlaylistStatus status = Audio341930_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_TIMEOUT);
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
		retainedInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must match those read in onCreate. The info scroll position is taken from the live view
	 * while the dialog is showing, otherwise the last stored value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo",
					pendingTrackItem);
		}

		outState.putString("LastBad7Html",
				lastBadHtml);
		outState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle",
				trackInfoTitle);
		outState.putString("TrackInfoAlbum",
				trackInfoAlbum);
		outState.putString("TrackInfoArtist",
				trackInfoArtist);
		outState.putString("TrackInfoYear",
				trackInfoYear);
		outState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		outState.putString("TrackInfoDescription",
				trackInfoDescription);

		outState.putBoolean(
				"StartProgressWhenActionReady",
				refreshInProgress);
		outState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to AudioService with the START action unless a bind exists or is pending, and
	 * registers the three local receivers unregistered in onStop. The null checks prevent a second
	 * registration. A UI refresh then shows the current state before any broadcast arrives.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Intent intent;

		// Get the player type from preferences since it might have changed.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			intent = new Intent("com.ixrovo.myapp.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.ixrovo.myapp.extra.PLAYER_TYPE", 0);

			// audioService will be set in onServiceConnected().
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.ixrovo.myapp.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.ixrovo.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixrovo.myapp.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixrovo.myapp.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixrovo.myapp.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.ixrovo.myapp.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixrovo.myapp.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.ixrovo.myapp.Audio341930.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.ixrovo.myapp.Audio341930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.ixrovo.myapp.Audio341930.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.ixrovo.myapp.Audio341930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter
					.addAction("com.ixrovo.myapp.Audio341930.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						intentFilter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * unbinds the player and unregisters the receivers. Views are nulled so the next onStart looks
	 * them up again, and the refresh progress is hidden.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio341930_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Only the player connection is unbound here, also while its bind is pending. The bind flags
		// are cleared so onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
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

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * rgb -1 means no swatch color, so only the control tints change.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
		if (rgb != -1) {
			toolbarColor = rgb;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixrovo.myapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ixrovo.myapp.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the manager's results. LOADED and EXPANDED both adopt the manager's current
	 * playlist, apply the saved modes, sync with the service and refill the list. LOADED also
	 * saves the playlist and refreshes playback, while EXPANDED hides the refresh progress.
	 * NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixrovo.myapp.Audio341930.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist newPlaylist;
				boolean sameServicePlaylist = true;

				// Evaluated before the local playlist is replaced, so it compares the service
				// against the old list. It is false without a service, and true when the service
				// has no playlist.
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					sameServicePlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				newPlaylist = Audio341930_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					savePlaylist();

					if (sameServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					if (audioService != null &&
							isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlayerState.Paused) {
						// We are paused.
						if (blinker != null) {
							blinker.start();
						}
					}
				}

			} else if ("com.ixrovo.myapp.Audio341930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();

			} else if ("com.ixrovo.myapp.Audio341930.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist newPlaylist;
				boolean sameServicePlaylist = true;

				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					sameServicePlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				newPlaylist = Audio341930_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					if (sameServicePlaylist) {
						audioService.setPlaylist(playlist);

						audioService.startPosition = 0;
					}
				}

				hideRefreshProgress();

			} else if ("com.ixrovo.myapp.Audio341930.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.ixrovo.myapp.Audio341930.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra is parsed with PlaylistStatus.valueOf; only an expansion error
				// acts, by hiding the refresh progress.
				String status = intent.getStringExtra(
						"com.ixrovo.myapp.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus code = PlaylistStatus
							.valueOf(status);
					switch (code) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;

					case ERROR_LOADING:
						break;

					case ERROR_SAVING:
						break;
					}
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
	 * Ignores every broadcast unless the service is playing this playlist, so another screen's
	 * playback does not change this UI.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action, state, nowPlayingText, reason;
			AudioService.PlayerState playerState;
			int position;

			action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			// Preparing shows the new title and the pause button. Stopped zeroes the progress and
			// blanks the title unless it is no_track. Playing refreshes the UI so the progress
			// runnable restarts. Paused starts blinking. The list is redrawn after every state
			// change.
			if ("com.ixrovo.myapp.broadcast.STATE_CHANGED".equals(action)) {
				state = intent.getStringExtra("com.ixrovo.myapp.extra.STATE");
				intent.getIntExtra("com.ixrovo.myapp.extra.PLAYER_TYPE", 0);

				playerState = AudioService.PlayerState.valueOf(state);
				switch (playerState) {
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

					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					refreshPlaybackUi(); // To receive updated progress.
					updatePlayPauseButtons(true);

					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);

					if (blinker != null) {
						blinker.start();
					}
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.ixrovo.myapp.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					position = intent.getIntExtra(
							"com.ixrovo.myapp.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					setCurrentTime(TimeFormat.format(position));
				}

			} else if ("com.ixrovo.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				nowPlayingText = intent.getStringExtra("com.ixrovo.myapp.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. While the service is stopped, any
				// non-placeholder title is replaced by "", so a stopped player shows a blank
				// title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null &&
								audioService.getState() == AudioService.PlayerState.Stopped &&
								statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);

			} else if ("com.ixrovo.myapp.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.ixrovo.myapp.broadcast.ERROR".equals(action)) {
				// The error message is shown in the title slot until the next title change.
				reason = intent.getStringExtra("com.ixrovo.myapp.extra.ERROR_MESSAGE");
				if (reason != null) {
					setTrackTitle(reason);
				}
			}
		}
	}

	/**
	 * Background pass that reconciles cache records with the files on disk and with the service's
	 * playback. The activity field must be assigned before execute, because doInBackground reads
	 * the activity's playlist and services through it. The result says whether any record changed,
	 * and onPostExecute then redraws the list unless the task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio341930 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			AudioItem audioItem;
			String url;
			int count;

			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean online = NetworkState.isNetworkAvailable();

				if (activity.audioService != null) {
					// Is the service playing this playlist?
					boolean currentMatch = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, the empty item stands in for the
					// playing item, and every status test below uses currentMatch as well.
					AudioItem playingItem = currentMatch
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					count = activity.playlist.size();
					for (int k = 0; k < count && !isCancelled(); ++k) {
						audioItem = activity.playlist.getItem(k);
						if (audioItem == null) {
							continue;
						}

						url = audioItem.url;
						boolean currentItem = audioItem.matches(playingItem);

						// Check for cached files and status.
						if (activity.audioCacheService.isDownloaded(url)) {
							CacheItem itemStored = activity.audioCacheService.getCacheItem(url);

							// A record marked stored whose file is missing becomes not stored. A
							// DOWNLOADED record that is not stored becomes stored if its file
							// exists, else NONE.
							if (itemStored.stored) {
								// A stored item whose file is missing is marked as not stored.
								if (!activity.cacheFileExists(itemStored.path)) {
									activity.audioCacheService.setStored(url, false);
									changed = true;
								}
							} else if (itemStored.state == CacheItem.CacheState.DOWNLOADED) {
								if (activity.cacheFileExists(itemStored.path)) {
									activity.audioCacheService.setStored(url, true);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							CacheItem.CacheState status = itemStored.state;

							// While online, QUEUED downloadable non-live items are downloaded
							// again; PLAYING or STREAMING records for any other track become
							// STOPPED.
							if (online && status == CacheItem.CacheState.QUEUED) {
								// Restart queued downloads.
								if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
									activity.audioCacheService.downloadFile(audioItem.url);
								}
							} else if ((status == CacheItem.CacheState.PLAYING
									|| status == CacheItem.CacheState.STREAMING)
									&& (!currentMatch || !currentItem)) {
								// Marked as playing but not the service's current track.
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The service's current track is marked STREAMING or PLAYING while it
						// plays, and PAUSED when paused; in any other state its record is left
						// unchanged.
						if (currentMatch && currentItem) {
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								} else {
									newState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								newState = CacheItem.CacheState.PAUSED;
							}

							activity.audioCacheService.setStatus(url, newState);
							changed = true;
						}
					}
				} else {
					// Without a service only the file checks run; records whose file state already
					// matches are skipped and leave changed false.
					count = activity.playlist.size();
					for (int k = 0; k < count && !isCancelled(); ++k) {
						audioItem = activity.playlist.getItem(k);
						if (audioItem == null) {
							continue;
						}

						url = audioItem.url;

						// Check for cached files and status.
						if (activity.audioCacheService.isDownloaded(url)) {
							CacheItem itemStored = activity.audioCacheService.getCacheItem(url);

							if (itemStored.stored) {
								if (activity.cacheFileExists(itemStored.path)) {
									continue;
								}
								activity.audioCacheService.setStored(url, false);
							} else {
								if (itemStored.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (activity.cacheFileExists(itemStored.path)) {
									activity.audioCacheService.setStored(url, true);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
							}

							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
