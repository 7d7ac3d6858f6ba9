/*
 * An Android screen that lists the tracks of one audio playlist, with play, pause, seek, shuffle
 * and repeat controls and per-track actions in a context menu. Playback runs in AudioService,
 * which onStart binds through playerConnection. Its state comes back through local broadcasts that
 * AudioServiceReceiver turns into seek bar, title and button updates, and only while the service
 * holds the same playlist as this screen. The playlist is built directly from resource arrays, or,
 * when it is expandable, requested from Audio341926_PlaylistManager: the LOAD, EXPAND and SAVE
 * intents pass the list through that manager's static current playlist, and
 * PlaylistManagerReceiver adopts it when a broadcast arrives. Shuffle and repeat modes are stored
 * in shared preferences and copied to both the local and the service playlist. Setting a track as
 * a sound first asks for write-settings access, then storage access, carrying the request across
 * callbacks in pendingAction and pendingIndex.
 */
package com.ixrovo.myapp;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows. The adapter is created with this instance in
 * refreshPlaylistView.
 */
public class Audio341926 extends AndromoActivity
                              implements View.OnClickListener,
                                         PlaylistAdapter.ItemClickListener,
                                         PlaylistAdapter.ContextMenuListener
{

      private static boolean DEBUG = true;

      /**
       * Shared by every instance of the activity; isParentReachable asks it whether the "material"
       * theme is enabled.
       */
      private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

      /**
       * Status bar colour received in onToolbarSwatchReady and painted behind the music controls
       * bar.
       */
      private int controlsColor;

      /**
       * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
       * in the instance state and compared with the no_track string to decide whether the
       * service's now-playing text may replace it.
       */
      private String statusText;

      /**
       * Set from the binder in onServiceConnected and cleared only in onDestroy;
       * onServiceDisconnected leaves it in place and only clears serviceBound. Nearly every
       * control path checks it for null first.
       */
      private AudioService audioService;

      /**
       * Non-null only between onStart, which registers it with broadcastManager, and onStop, which
       * unregisters it and sets it back to null.
       */
      private AudioServiceReceiver audioServiceReceiver;

      private boolean cacheServiceBound;

      /**
       * Set by cacheConnection. When it is null, the download, download-and-play and delete
       * actions send intents to AudioCacheService instead of calling it directly.
       */
      private AudioCacheService audioCacheService;

      private SetRingtoneReceiver setRingtoneReceiver;

      private PlaylistManagerReceiver playlistManagerReceiver;

      /**
       * Obtained in onCreate; onStart and onStop use it to register and unregister the three
       * receivers, so it must exist before onStart runs.
       */
      private LocalBroadcastManager broadcastManager;

      /**
       * Cancelled and dropped in onStop so that a pass over the cache cannot finish after the
       * screen is no longer visible.
       */
      private CacheSyncTask cacheTask;

      /**
       * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog; onSaveInstanceState
       * reads its scroll view to keep the description position.
       */
      private View trackInfoView;

      /**
       * Vertical scroll offset of the track info dialog, reset to 0 for each new track and
       * restored across recreation.
       */
      int trackInfoScrollY;

      /**
       * These six strings are the content of the track info dialog. fillTrackInfo or the
       * TrackInfoCallback fills them, onSaveInstanceState keeps them, and onPrepareDialog hides
       * any section whose string is null or empty.
       */
      String trackInfoTitle;
      String trackInfoAlbum;
      String trackInfoArtist;
      String trackInfoYear;
      String trackInfoShoutcast;
      String trackInfoDescription;

      /**
       * Track whose info is being fetched while progress dialog 3 is up. It is saved as a
       * parcelable, so after recreation onPrepareDialog for dialog 3 can fetch the info again.
       */
      AudioItem trackInfoItem;

      /**
       * Running info lookup; cancelled when the progress dialog is cancelled or the activity is
       * destroyed.
       */
      TrackInfoTask trackInfoTask;

      /**
       * A live stream whose url equals this value skips the RemoteInfoTask and shows only the
       * basic track info. Any non-null url passes while it is null.
       */
      volatile String lastBadHtml;

      /**
       * Computed from Playlist.isExpandable on the track type and file arrays. When true, the
       * playlist goes through the manager's load, expand and save cycle in onCreate, onStop and
       * onRestart; otherwise it is built once from resources.
       */
      private boolean playlistIsExpandable;

      /**
       * When true, the first track is played once both the playlist and the service are available;
       * every consumer resets it, so this happens at most once.
       */
      private boolean shouldAutoPlayFirst;

      /**
       * True from onRetainCustomNonConfigurationInstance until the next onPause.
       */
      private boolean retaining;

      protected RecyclerView recyclerView;

      protected LinearLayoutManager layoutManager;

      /**
       * Refresh menu item whose action view is expanded as a progress indicator during expansion;
       * null when the menu has not been created or the refresh action was removed.
       */
      private MenuItem refreshMenuItem;

      /**
       * Remembers a progress request made before the options menu existed. onCreateOptionsMenu
       * replays it through updateRefreshMenu, and it survives recreation through the saved state.
       */
      private boolean startProgressWhenActionReady;

      /**
       * Whether the refresh item stays in the options menu. It is true only for expandable
       * playlists, and onCreateOptionsMenu removes the item otherwise.
       */
      private boolean needRefreshAction;

      /**
       * True while track info dialog 2 is meant to be visible. The dialog's OK and cancel handlers
       * clear it, and it is saved so the dialog can come back after recreation.
       */
      boolean showingTrackInfo;

      /**
       * Activity's own copy of the playlist. onServiceConnected may replace it with the service's
       * instance when both describe the same playlist, so that they share one object.
       */
      private Playlist playlist;

      /**
       * Cleared when the cache service disconnects.
       */
      private AudioCacheListener audioCacheListener;

      /**
       * The view fields below are looked up lazily with findViewById on first use. onStop nulls
       * seekBar and trackTitleText, so they are found again in the next refresh.
       */
      private SeekBar seekBar;

      private TextView currentTimeText;

      private TextView totalTimeText;

      private TextView trackTitleText;

      private ImageButton playButton;

      private ImageButton pauseButton;

      /**
       * -1 means not yet resolved; onCreate replaces it with AppNameResolver's default id, which
       * the share actions use when no track text is available.
       */
      int appNameResId = -1;

      // pending ringtone request (action and track index) while waiting for a permission
      private int pendingAction = -1;

      /**
       * Playlist index of the track named by pendingAction; -1 when no request is pending.
       */
      private int pendingIndex = -1;

      /**
       * Read from PodcastPreferences on every onStart.
       */
      private PlayerType playerType = PlayerType.STREAM;

      /**
       * One Toast reused by showToast, so a new message replaces the text of the current toast
       * instead of queueing another.
       */
      private Toast toast = null;

      /**
       * Colour for active controls and enabled modes. Both tints are replaced by applyThemeColor
       * at the end of onCreate and again in onToolbarSwatchReady.
       */
      private int activeTint = 0xDFFFFFFF;

      /**
       * Colour for shuffle and repeat when the mode is off; derived from activeTint by
       * applyThemeColor.
       */
      private int inactiveTint = 0xDFFFFFFF;

      /**
       * True between onServiceConnected and either onServiceDisconnected or onStop.
       */
      private boolean serviceBound = false;

      /**
       * Set as soon as a bind is issued, so onStart does not bind twice while the connection is
       * still pending. onStop clears it along with serviceBound.
       */
      private boolean serviceStartRequested = false;

      /**
       * The four flags below decide which entries onCreateContextMenu adds and whether
       * onContextItemSelected acts on them.
       */
      private boolean ringtoneEnabled = true;

      private boolean notificationEnabled = true;

      private boolean alarmEnabled = true;

      private boolean shareEnabled = true;

      /**
       * When false, onCreateOptionsMenu removes the toolbar share item.
       */
      private boolean shareMenuVisible = true;

      /**
       * Current phase of the blinking time label; flipped on each Blinker tick and meaningful only
       * while blinking.
       */
      private boolean timeHidden = false;

      /**
       * Created with the no-argument constructor while the activity is built on the main thread,
       * so runnables posted to it run on the UI thread, where dialogs can be shown.
       */
      private final Handler mHandler = new Handler();

      /**
       * Display rotation recorded in onCreate from the default display.
       */
      private int displayRotation = -1;

      /**
       * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no auto-play.
       * Whichever of onServiceConnected and refreshPlaylistView gets to it first consumes it and
       * sets it back to -1.
       */
      private int autoPlayTrack = -1;


      /**
       * Connection to AudioService. Binding starts in onStart or playTrackAt and is undone in
       * onStop.
       */
      private ServiceConnection playerConnection = new ServiceConnection() {

          @Override
          public void onServiceConnected(ComponentName name, IBinder binder) {

              // The binder must be a ServiceBinder; the service instance is read from its
              // serviceRef.
              audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

              serviceBound = true;

              // The service now exists, so the controls can show its real position, duration and
              // title instead of the idle state.
              refreshPlaybackUi();

              logSeekBar();

              // A service paused on this playlist starts the time label blinking right away, so a
              // returning user sees the paused state.
              if (audioService != null && isPlayingCurrentPlaylist() &&
                      audioService.getState() == AudioService.PlayerState.Paused) {

                  startBlinking();

              }

              // Reconciles the two playlists. The service adopts this list when its own is missing
              // or empty; if it already plays the same playlist, the activity adopts the service's
              // instance instead. A service playing a different non-empty list is left alone.
              if (playlist != null && audioService != null) {

                  Playlist serviceList = audioService.getPlaylist();

                  if (serviceList != null && serviceList.size() != 0) {

                      if (playlist.isSamePlaylist(serviceList)) {

                          // From here on both sides share one Playlist object, so the current
                          // index and player state set by the service show up in this screen's
                          // rows.
                          playlist = serviceList;

                          audioService.startPosition = 0;

                          // logCacheStatus returns false, so play-on-load is off and handing over
                          // the list does not start playback by itself.
                          audioService.setPlayOnLoad(logCacheStatus());

                          logCacheStatus();

                          // The adapter still holds the activity's old list object, so it is
                          // pointed at the shared instance.
                          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                          if (adapter != null) {

                              adapter.setPlaylist(serviceList);

                          }

                      }

                  }

                  else {

                      // The service had no tracks, so it takes this screen's list; no playback
                      // starts because play-on-load is set to false next.
                      audioService.setPlaylist(playlist);

                      audioService.startPosition = 0;

                      audioService.setPlayOnLoad(logCacheStatus());

                  }

                  logCacheStatus();

                  // An explicit track from the launching intent takes precedence over playing the
                  // first track. Both requests are cleared so neither runs again, for example on a
                  // later rebind.
                  if (autoPlayTrack >= 0) {

                      playTrackAt(autoPlayTrack);

                      autoPlayTrack = -1;

                      shouldAutoPlayFirst = false;

                  }

                  else if (shouldAutoPlayFirst) {

                      playTrackAt(0);

                      shouldAutoPlayFirst = false;

                  }

              }

              // The service's modes may differ from the stored ones only through the preferences,
              // so the icons are redrawn from getShuffleMode and getRepeatMode.
              updateModeIcons();

          }

          @Override
          public void onServiceDisconnected(ComponentName name) {

              // Only the flag is cleared; audioService keeps its last reference until onDestroy.
              serviceBound = false;

          }

      };


      /**
       * Connection to AudioCacheService, which download, delete and restart actions use directly
       * once it is available.
       */
      private ServiceConnection cacheConnection = new ServiceConnection() {

          @Override
          public void onServiceConnected(ComponentName name, IBinder binder) {

              audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

              cacheServiceBound = true;

              // The cache service is given a current file name and a named cache file to load if
              // it has none loaded; the two names differ.
              audioCacheService.setCurrentFile("audio_cache.dat");

              audioCacheService.loadIfMissing("Audio341926_cache.dat");

              logCacheStatus();

          }

          @Override
          public void onServiceDisconnected(ComponentName name) {

              // The listener is dropped along with the connection.
              cacheServiceBound = false;

              audioCacheListener = null;

              logCacheStatus();

          }

      };


      // toggles the current time label while playback is paused
      private Blinker blinker = new Blinker(new Runnable() {

          // Each tick flips the label between VISIBLE and INVISIBLE. INVISIBLE keeps its space, so
          // the controls row does not shift while blinking. Nothing happens until the label has
          // been found.
          @Override
          public void run() {

              if (currentTimeText != null) {

                  if (timeHidden) {

                      currentTimeText.setVisibility(View.VISIBLE);

                  }

                  else {

                      currentTimeText.setVisibility(View.INVISIBLE);

                  }

                  // stopBlinking forces the label VISIBLE again; timeHidden may then be out of
                  // step with the label until the next tick.
                  timeHidden = !timeHidden;

              }

          }

      });


      /**
       * Repeats once a second while the service plays: it copies the position to the seek bar and
       * time label, then reschedules itself. It stops rescheduling when playback pauses or stops;
       * refreshPlaybackUi posts it again when playback resumes.
       */
      private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {

                    // getPosition returns -1 when no position is known. That case shows "0:00"
                    // instead of formatting -1.
                    int pos = audioService.getPosition();

                    if (pos != -1) {

                        seekBar.setProgress(pos);

                        setCurrentTimeText(TimeFormat.format(pos));

                    }

                    else {

                        seekBar.setProgress(pos);

                        setCurrentTimeText("0:00");

                    }

                    // The next run is posted on the seek bar itself, so it is tied to that view.
                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(this, 1000L);

                    }

                    return;

                }

                // Reached only when the seek bar is missing; nothing is scheduled, so updates stop
                // until the next refreshPlaybackUi.
                logSeekBar();

            }

        }

      };


      /**
       * Builds the text that is shared for a track, formatted through the listening_to string. For
       * title "Song", artist "A", no album and year "1999" the text is "Song (A, 1999)". Remote
       * items add a space and the url, and an item without a title uses only its url.
       */
      private String buildNowPlayingText(AudioItem item) {

          String nowText = "";

          // A null item, or one with neither title nor url, gives an empty nowText; the result is
          // then still the listening_to string with nothing in its argument.
          if (item != null) {

              String text = item.title;

              if (text != null && text.length() > 0) {

                  String artist = item.artist;

                  String album = item.album;

                  String year = item.year;

                  boolean hasArtist = artist != null && artist.length() > 0;

                  boolean hasAlbum = album != null && album.length() > 0;

                  boolean hasYear = year != null && year.length() > 0;

                  // The bracket appears only if at least one of artist, album and year is present,
                  // and the parts are joined with ", " in that order. Title "Song" with only album
                  // "B" gives "Song (B)".
                  if (hasArtist || hasAlbum || hasYear) {

                      text += " (";

                      if (hasArtist) {

                          text += artist;

                          if (hasAlbum) {

                              text += ", " + album;

                          }

                          if (hasYear) {

                              text += ", " + year;

                          }

                      }

                      else if (hasAlbum) {

                          text += album;

                          if (hasYear) {

                              text += ", " + year;

                          }

                      }

                      else if (hasYear) {

                          text += year;

                      }

                      text += ")";

                  }

                  // Remote items add their url, so the recipient can open the stream.
                  if (item.isRemote()) {

                      nowText = (text.length() > 0 ? text + " " : text) + item.url;

                  }

                  else {

                      nowText = text;

                  }

              }

              else {

                  // No title: the url alone becomes the text, and it stays empty if the url is
                  // empty too.
                  String url = item.url;

                  if (url != null && url.length() > 0) {

                      nowText = item.url;

                  }

              }

          }

          return getString(R.string.listening_to, nowText);

      }


      /**
       * Second step of the set-as-sound chain, after write-settings access. The action code (1
       * ringtone, 2 notification, 3 alarm) doubles as the permission request code, so
       * onRequestPermissionsResult can tell which sound type to set when the result comes back.
       */
      private void requestStoragePermission(int action, int index) {

          pendingAction = action;

          pendingIndex = index;

          int rc = ContextCompat.checkSelfPermission(this,
                                                     Manifest.permission.WRITE_EXTERNAL_STORAGE);

          // Without storage permission the method returns after starting a request. The sound is
          // then set later in onRequestPermissionsResult, which reads pendingIndex.
          if (rc != PackageManager.PERMISSION_GRANTED) {

              boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                                 Manifest.permission.WRITE_EXTERNAL_STORAGE);

              // When the system says a rationale is due, the user first sees an explanation; OK
              // starts the request and Cancel, or dismissing, drops the pending request.
              if (rationale) {

                  String message = getString(R.string.file_save_permission_request);

                  showConfirmDialog(message, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // showConfirmDialog passes this one listener to both buttons, so which
                            // tells OK apart from Cancel.
                            switch (which) {

                                case DialogInterface.BUTTON_POSITIVE:

                                    // The request code is read from pendingAction when OK is
                                    // pressed, which is the same value stored at the top of the
                                    // method.
                                    ActivityCompat.requestPermissions(Audio341926.this,
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingAction);

                                    break;

                                default:

                                    pendingAction = -1;

                                    pendingIndex = -1;

                                    break;

                            }

                        }

                    }, new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialogInterface) {

                            pendingAction = -1;

                            pendingIndex = -1;

                        }

                    });

                  return;

              }

              ActivityCompat.requestPermissions(this,
                                 new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                 action);

              return;

          }

          // Permission is already granted, so the sound is set immediately. The action code picks
          // the RingtoneManager type, and an unknown code does nothing.
          switch (action) {

              case 1: {

                  setMediaAsSound(index, RingtoneManager.TYPE_RINGTONE);

                  break;
              }

              case 2: {

                  setMediaAsSound(index, RingtoneManager.TYPE_NOTIFICATION);

                  break;
              }

              case 3: {

                  setMediaAsSound(index, RingtoneManager.TYPE_ALARM);

                  break;

              }

              default:

                  break;

          }

          // Reached only on the granted path; the other paths return earlier and leave the pending
          // values for the later callback.
          pendingAction = -1; //request is finished

          pendingIndex = -1;

      }


      /**
       * Asks the playlist manager to load the saved playlist file if it is no older than maxAge
       * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
       * and the latter makes PlaylistManagerReceiver expand the list from resources.
       */
      private void loadPlaylistWithMaxAge(long maxAge) {

          Intent intent = new Intent("com.ixrovo.myapp.Audio341926.PlaylistManager.action.LOAD", null,
                                     this, Audio341926_PlaylistManager.class);

          intent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.FILENAME", "Audio341926_playlist.json");

          intent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

          startService(intent);

      }


      /**
       * Fills the dialog fields for a live stream. StreamInfo.empty() is checked by reference, so
       * only a different object counts as real stream data. Artist, album and year are always
       * blanked, which hides those sections in onPrepareDialog.
       */
      private void fillTrackInfo(AudioItem item, StreamInfo info) {

          String shoutcast;

          if (info != null && info != StreamInfo.empty()) {

              // The platform line separator puts each stream statistic on its own line and
              // separates the song title from the item title.
              String br = System.getProperty("line.separator");

              if (info.getSongTitle().length() > 0) {

                  // With song title "Live now", the title reads as the item title, an empty line,
                  // then "Live now".
                  trackInfoTitle = item.title + br + br + info.getSongTitle();

              }

              else {

                  trackInfoTitle = item.title;

              }

              // A non-zero status counts as online. Each following line takes its numbers from the
              // StreamInfo fields through formatted string resources.
              shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                                                      : R.string.metadata_status_offline) + br;

              shoutcast += getString(R.string.metadata_current_listeners,
                                     info.currentListeners, info.uniqueListeners) + br;

              shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + br;

              shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + br;

              shoutcast += getString(R.string.metadata_bitrate, info.bitrate);

          }

          else {

              // Without stream data, only the item title and description appear; the empty stream
              // text hides that section.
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
       * Shows the info dialog for an item once its stream data is known, with StreamInfo.empty()
       * when there is none. The fetch state is cleared first, so onSaveInstanceState no longer
       * records a fetch in progress.
       */
      void showTrackInfo(final AudioItem item, final StreamInfo info) {

          trackInfoTask = null;

          trackInfoItem = null;

          if (mHandler != null) {

              // The dialog calls run in a runnable posted to mHandler, which runs on the main
              // thread even if this method is called from elsewhere.
              Runnable r = new Runnable() {

                @Override
                public void run() {

                   // The progress dialog is removed before the info dialog is shown, so the two
                   // never stack.
                   removeDialog(3);

                   fillTrackInfo(item, info);

                   // A new track starts with its description scrolled to the top.
                   trackInfoScrollY = 0;

                   showingTrackInfo = true;

                   showDialog(2);

                   hasNewHtml(item.url);

                }

              };

              mHandler.post(r);

          }

      }


      /**
       * Redraws the shuffle indicator. SEQUENTIAL sets the shuffle drawable with the inactive
       * tint, and SHUFFLE keeps the current drawable with the active tint. SRC_IN makes the icon
       * take the tint colour fully; a view without this id is skipped.
       */
      private void updateShuffleIcon(Playlist.ShuffleMode mode) {

          ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);

          if (b != null) {

              int tint;

              switch (mode) {

                  case SEQUENTIAL:

                      b.setImageDrawable(getResources().getDrawable(
                          R.drawable.ic_shuffle_black_24dp));

                      tint = inactiveTint;

                      break;

                  case SHUFFLE:

                      tint = activeTint;

                      break;

                  // Any other mode gets the inactive look and returns early, because the tint is
                  // already applied.
                  default:

                      b.setImageDrawable(getResources().getDrawable(
                         R.drawable.ic_shuffle_black_24dp));

                      b.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

                      return;

              }

              b.setColorFilter(tint, PorterDuff.Mode.SRC_IN);

          }

      }


      /**
       * Applies a shuffle mode to both playlists, redraws the icon, stores the mode and optionally
       * shows toastText. The menu passes null for toastText, so no toast appears there.
       */
      private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {

          if (playlist != null) {

              playlist.shuffleMode = mode;

              // Entering SHUFFLE reorders the list immediately; going back to SEQUENTIAL only
              // changes the mode.
              if (mode == Playlist.ShuffleMode.SHUFFLE) {

                  playlist.shuffle();

              }

          }


          Playlist pl = (audioService != null ? audioService.getPlaylist() : null);

          if (pl != null) {

              pl.shuffleMode = mode;

              if (mode == Playlist.ShuffleMode.SHUFFLE) {

                  // After onServiceConnected the service and the activity can hold the same
                  // Playlist object, already shuffled above. The service list is reshuffled only
                  // when there is no activity list or hasSameTracks reports no match.
                  if ((playlist == null) || !pl.hasSameTracks(playlist)) {

                      pl.shuffle();

                  }

              }

          }


          updateShuffleIcon(mode);


          // Stored under "PLAYLIST_MODE", which getShuffleMode reads, so the choice outlives the
          // activity and the service.
          SharedPreferences prefs = getAudioPreferences();

          if (prefs != null) {

              SharedPreferences.Editor editor = prefs.edit();

              if (editor != null) {

                  editor.putString("PLAYLIST_MODE", mode.name());

                  // commit writes synchronously, so a getShuffleMode call right after sees the new
                  // value.
                  editor.commit();

              }

          }


          if (toastText != null && toastText.length() > 0) {

              showToast(toastText);

          }

      }


      /**
       * Redraws the repeat indicator. OFF uses the repeat drawable with the inactive tint,
       * ONE_TRACK the repeat-one drawable with the active tint, and ALL_TRACKS the repeat drawable
       * with the active tint.
       */
      private void updateRepeatIcon(Playlist.RepeatMode mode) {

          ImageView b = (ImageView) findViewById(R.id.indicator_repeat);

          if (b != null) {

              int tint;

              switch (mode) {

                  case OFF:

                      b.setImageDrawable(getResources().getDrawable(
                          R.drawable.ic_repeat_black_24dp));

                      tint = inactiveTint;

                      break;

                  case ONE_TRACK:

                      b.setImageDrawable(getResources().getDrawable(
                          R.drawable.ic_repeat_one_black_24dp));

                      tint = activeTint;

                      break;

                  case ALL_TRACKS:

                      b.setImageDrawable(getResources().getDrawable(
                          R.drawable.ic_repeat_black_24dp));

                      b.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));

                      tint = activeTint;

                      break;

                  default:

                      b.setImageDrawable(getResources().getDrawable(
                          R.drawable.ic_repeat_black_24dp));

                      b.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

                      return;

              }

              // The tint chosen in the switch is applied last with SRC_IN.
              b.setColorFilter(tint, PorterDuff.Mode.SRC_IN);

          }

      }


      /**
       * Applies a repeat mode to the service first, then the local playlist, redraws the icon and
       * stores the mode under "REPEAT_MODE" for getRepeatMode.
       */
      private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

          // The service receives the mode through setRepeatMode, while the playlist field is
          // assigned directly.
          if (audioService != null) {

              audioService.setRepeatMode(mode);

          }


          if (playlist != null) {

              playlist.repeatMode = mode;

          }


          updateRepeatIcon(mode);


          SharedPreferences prefs = getAudioPreferences();

          if (prefs != null) {

              SharedPreferences.Editor editor = prefs.edit();

              if (editor != null) {

                  editor.putString("REPEAT_MODE", mode.name());

                  editor.commit();

              }

          }


          if (toastText != null && toastText.length() > 0) {

              showToast(toastText);

          }

      }


      /**
       * Shows a two-button confirmation. func handles both OK and Cancel, and cancel handles back
       * presses or touches outside the dialog.
       */
      private void showConfirmDialog(String message,

                                     DialogInterface.OnClickListener func,

                                     DialogInterface.OnCancelListener cancel) {

          android.support.v7.app.AlertDialog.Builder builder;

          builder = new android.support.v7.app.AlertDialog.Builder(this);

          builder.setMessage(message)

                 .setPositiveButton(android.R.string.ok, func)

                 .setNegativeButton(android.R.string.cancel, func)

                 .setOnCancelListener(cancel)

                 .create()

                 .show();

      }


      /**
       * Shows exactly one of the play and pause buttons. Pause shows only when playing is true and
       * the service holds this screen's playlist, so playback of another list leaves the play
       * button visible here.
       */
      private void updatePlayPauseButtons(boolean playing) {

          playing = playing && isPlayingCurrentPlaylist();


          // The buttons are looked up again only while missing, so this works before and after the
          // layout has them.
          if (playButton == null) {

              playButton = (ImageButton) findViewById(R.id.play);

          }

          if (playButton != null) {

              playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

          }


          if (pauseButton == null) {

              pauseButton = (ImageButton) findViewById(R.id.pause);

          }

          if (pauseButton != null) {

              pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);

          }

      }


      private static boolean refreshOnPlay() {

          return true;

      }


      /**
       * True only when the cache service is bound, the path is non-empty and the file at the cache
       * service's resolved path exists. CacheSyncTask calls this from its background thread.
       */
      private boolean isCachedFilePresent(String path) {

          return audioCacheService != null && path != null && path.length() > 0 &&
                 new File(audioCacheService.getCachePath(path)).exists();

      }


        /**
         * True when url is non-null and differs from lastBadHtml; with lastBadHtml null, any
         * non-null url gives true.
         */
        private boolean hasNewHtml(String url) {

            return url != null && !url.equals(lastBadHtml);

        }


      /**
       * First step of the set-as-sound chain when the app may not modify system settings. OK opens
       * the system screen for this package with request code 50, and onActivityResult continues
       * with the storage permission if access was granted.
       */
      private void requestWriteSettingsPermission(int action, int index) {

          pendingAction = action; //save the ringtone request

          pendingIndex = index;


          // The pending request is stored before the dialog appears, because the answer comes back
          // through onActivityResult long after this method returns.
          String message = getString(R.string.write_settings_permission_request);

          showConfirmDialog(message, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    switch (which) {

                        case DialogInterface.BUTTON_POSITIVE: {

                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            // The "package:" data restricts the settings screen to this
                            // application's own write-settings toggle.
                            Uri uri = Uri.parse("package:com.ixrovo.myapp");

                            intent.setData(uri);

                            startActivityForResult(intent, 50);

                            break;
                        }

                        default:

                            pendingAction = -1;

                            pendingIndex = -1;

                            break;

                    }

                }

            },

            new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                pendingAction = -1; //request is over

                pendingIndex = -1;

            }

            });

      }


      // keeps the service playlist in step with a newly loaded playlist
      private void syncServicePlaylist(Playlist newList) {

          if (audioService != null && newList != null) {

              Playlist serviceList = audioService.getPlaylist();

              if (serviceList != null) {

                  // Playlist.ensureInitialized runs before any comparison of the two lists.
                  Playlist.ensureInitialized();

                  // When the service list equals the activity's list, the current index is left as
                  // it is and only the player state is copied.
                  if (!serviceList.isEqualTo(playlist)) {

                      // The service plays a different playlist, so it keeps it and the new list is
                      // not handed over.
                      if (!serviceList.isSamePlaylist(newList)) {

                          return;

                      }

                      // The service's index is trusted only when it still points at the item the
                      // service is playing. Otherwise the item is searched in newList, first as an
                      // item and then by url. For a playing item that sits at position 2 of
                      // newList, newIndex becomes 2.
                      int newIndex = serviceList.currentIndex();

                      if (newIndex == -1 ||
                              !AudioItem.areSame(serviceList.getItem(newIndex), audioService.getCurrentItem())) {

                          AudioItem item = audioService.getCurrentItem();

                          if (item != null) {

                              newIndex = newList.indexOf(item);

                              if (newIndex == -1) {

                                  newIndex = newList.indexOfUrl(item.url);

                              }

                          }

                          else {

                              // With nothing playing, no index is carried over.
                              newIndex = -1;

                          }

                      }

                      // An index not found in the new list (-1) leaves newList's own current index
                      // unchanged.
                      if (newList.isValidIndex(newIndex)) {

                          newList.setCurrentIndex(newIndex);

                      }

                  }

                  // The service's player state is copied so the rows draw this list as playing,
                  // paused or stopped.
                  newList.playerState = audioService.getState();

              }

              // The service takes newList even when it had no list; startPosition 0 means the next
              // play starts at the beginning of the track.
              audioService.setPlaylist(newList);

              audioService.startPosition = 0;

          }

      }


    /**
     * Shows a toast with the given message, reusing a single Toast instance.
     *
     * @param message The message to be displayed.
     */
    private void showToast(String message) {

        // Null or empty messages are ignored, so callers may pass an optional text directly.
        if (message != null && message.length() > 0) {

            if (toast == null) {

                // The toast is created once with empty text and afterwards only has its text
                // replaced.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            }

            if (toast != null) {

                toast.setText(message);

                toast.show();

            }

        }

    }


    private static boolean logSeekBar() {

        return false;

    }


    /**
     * Derives the two control tints and paints the controls. An accent of -1 means the colour
     * comes from the toolbar theme's text colour; any other value is used directly. If the toolbar
     * theme attribute does not resolve to a theme (0), activeTint keeps its previous value.
     */
    private void applyThemeColor(int accent) {

          if (accent == -1) {

              int toolbar = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

              if (toolbar != 0) {

                  activeTint = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbar));

              }

          }

          else {

              activeTint = accent;

          }


          // inactiveTint starts equal to activeTint and becomes the theme's secondary text colour
          // when the toolbar theme resolves, with activeTint passed to getSecondaryTextColor as
          // well.
          inactiveTint = activeTint;

          int toolbar = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

          if (toolbar != 0) {

              inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbar), activeTint);

          }


          // Play, pause, previous and next, the title and both time labels take the active tint.
          ImageView img = (ImageView) findViewById(R.id.play);

          if (img != null) {

              img.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

          }


          img = (ImageView) findViewById(R.id.pause);

          if (img != null) {

              img.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

          }


          TextView text = (TextView) findViewById(R.id.track_title);

          if (text != null) {

              text.setTextColor(activeTint);

          }


          text = (TextView) findViewById(R.id.time_current);

          if (text != null) {

              text.setTextColor(activeTint);

          }


          img = (ImageView) findViewById(R.id.prev);

          if (img != null) {

              img.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

          }


          img = (ImageView) findViewById(R.id.next);

          if (img != null) {

              img.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

          }


          // Shuffle and repeat are reset to the inactive tint here; updateShuffleIcon and
          // updateRepeatIcon reapply the active tint for enabled modes when they next run.
          img = (ImageView) findViewById(R.id.indicator_shuffle);

          if (img != null) {

              img.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

          }


          img = (ImageView) findViewById(R.id.indicator_repeat);

          if (img != null) {

              img.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

          }


          text = (TextView) findViewById(R.id.time_total);

          if (text != null) {

              text.setTextColor(activeTint);

          }

      }


      /**
       * Checks, in order, external storage, a playlist, a valid index, a non-live item and, for
       * ringtones only, telephony. The first failed check shows a toast and returns. Otherwise
       * SetRingtoneService gets the item, the playlist folder and the sound type; its result comes
       * back as a RINGTONE_SET or ERROR broadcast.
       */
      private void setMediaAsSound(int index, int soundType) {

          String mounted = Environment.MEDIA_MOUNTED;

          String mediaState = Environment.getExternalStorageState();

          // External storage must be mounted; any other state, such as removed or shared, stops
          // here with a message naming the sound type.
          if  (!mounted.equals(mediaState)) {

              Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,

                                             getTypeLabel(soundType)), Toast.LENGTH_LONG).show();

              return;

          }


          if (playlist == null) {

              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

              return;

          }


          // Out-of-range indexes, including the -1 used when nothing is pending, give a null item
          // and the could-not-get-item message.
          AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);

          if (item == null) {

              Toast.makeText(this, R.string.error_could_not_get_selected_item,

                             Toast.LENGTH_LONG).show();

              return;

          }


          // Live streams have no finite file, so they cannot become a device sound.
          if (item.type.isLive()) {

              Toast.makeText(this, getString(R.string.unable_to_set_live_stream,

                             getTypeLabel(soundType)), Toast.LENGTH_LONG).show();

              return;

          }


          // Devices without telephony cannot use a ringtone; notification and alarm sounds are
          // still allowed on them.
          if (!hasTelephony()) {

              if (soundType == RingtoneManager.TYPE_RINGTONE) {

                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,

                                 Toast.LENGTH_LONG).show();

                  return;

              }

          }


          Intent intent = new Intent(this, SetRingtoneService.class);

          intent.putExtra("com.ixrovo.myapp.SetRingtoneService.AUDIO_ITEM", item);

          // The folder is sent along with the item, so the service can find the track's file
          // inside the playlist folder.
          intent.putExtra("com.ixrovo.myapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

          intent.putExtra("com.ixrovo.myapp.SetRingtoneService.RINGTONE_TYPE", soundType);

          startService(intent);

      }


      private void setTotalTimeText(String value) {

          if (totalTimeText == null) {

              totalTimeText = (TextView) findViewById(R.id.time_total);

          }

          if (totalTimeText != null) {

              totalTimeText.setText(value);

          }

      }


      private static boolean logNowPlaying() {

          return true;

      }


      /**
       * Makes index the current track and asks AudioService to play it. The local index is set
       * even when the adapter or the service is missing, and then nothing is sent.
       */
      private void playTrackAt(int index) {

          if (playlist != null) {

              playlist.setCurrentIndex(index);

          }


          // The item is taken from the adapter, which holds the same list that refreshPlaylistView
          // gave it.
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

          AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);


          if (item != null && audioService != null) {

              // The service receives this list first, so the TRACK_INDEX in the intent refers to
              // the activity's ordering.
              audioService.setPlaylist(playlist);

              audioService.startPosition = 0;

              // setPlayOnLoad(false) leaves starting playback to the play intent sent below.
              audioService.setPlayOnLoad(false);


              // The play action string comes from the service itself, and the intent targets the
              // service's runtime class.
              String action = audioService.getPlayAction();

              Intent intent = new Intent(action, null, this, audioService.getClass());

              intent.putExtra("com.ixrovo.myapp.extra.TRACK_INDEX", index);

              startService(intent);


              // With the view reference cleared, refreshPlaybackUi finds the view again and
              // replaces the title with the service's now-playing text.
              trackTitleText = null; //force update


              // While bound, the UI is refreshed now. Otherwise the same intent is used to bind,
              // and onServiceConnected refreshes the UI when the connection arrives.
              if (!serviceBound) {

                  serviceStartRequested = true;

                  bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

                  return;

              }

              refreshPlaybackUi();

          }

      }


      private void setCurrentTimeText(String value) {

          if (currentTimeText == null) {

              currentTimeText = (TextView) findViewById(R.id.time_current);

          }

          if (currentTimeText != null) {

              currentTimeText.setText(value);

          }

      }


      private static boolean logCacheStatus() {

          return false;

      }


      /**
       * Lower-cases "Audio" and appends "_event", giving "audio_event".
       */
      private static String getAnalyticsEvent() {

          return "Audio".toLowerCase() + "_event";

      }


    /**
     * Maps a RingtoneManager type to its localized label for messages. Types other than alarm,
     * ringtone and notification throw IllegalArgumentException; setMediaAsSound only passes those
     * three.
     */
    private String getTypeLabel(int type) {

        String result;


        switch (type) {

            case RingtoneManager.TYPE_ALARM: {

                result = getString(R.string.alarm_sound);

                break;

            }

            case RingtoneManager.TYPE_RINGTONE: {

                result = getString(R.string.ringtone);

                break;

            }

            case RingtoneManager.TYPE_NOTIFICATION: {

                result = getString(R.string.notification_sound);

                break;

            }

            default: {

                throw new IllegalArgumentException("Invalid type: " + type);

            }

        }


        return result;

    }


    /**
     * Records the text in statusText even when the title view cannot be found, so saved state and
     * the no_track comparisons still work.
     */
    private void setTrackTitle(String title) {

        statusText = title;


        if (trackTitleText == null) {

            trackTitleText = (TextView) findViewById(R.id.track_title);

        }


        if (trackTitleText != null) {

            trackTitleText.setText(title);

        }

    }


    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. The result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and
     * both stop the refresh spinner started at the end.
     */
    private void expandPlaylistFromResources() {

        Intent intent = new Intent("com.ixrovo.myapp.Audio341926.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio341926_PlaylistManager.class);


        // The playlist carries the folder, the stored modes and an id equal to this class name. It
        // has no track resources; the resource array ids travel in the intent instead.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);

        pe.folder = "Audio341926/playlist_818603_702461_341926";

        pe.loadMode = Playlist.LoadMode.AUTOMATIC;

        pe.shuffleMode = getShuffleMode();

        pe.repeatMode = getRepeatMode();

        // The class name as id is the same id onCreate gives the directly built list, so
        // isSamePlaylist can match lists built either way.
        pe.id = this.getClass().getName();


        // The manager reads its input from this static slot, so it must be set before startService
        // queues the intent.
        Audio341926_PlaylistManager.setCurrentPlaylist(pe.build());


        intent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio341926_track_files);

        intent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio341926_track_titles);

        intent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio341926_track_descriptions);

        intent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio341926_track_types);

        intent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.FILENAME", "Audio341926_playlist.json");

        // Asks the manager to write the expanded list to the playlist file, so a later
        // loadPlaylistWithMaxAge can find it.
        intent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Starts the spinner now or, if the menu is not built yet, when onCreateOptionsMenu runs.
        updateRefreshMenu();

    }


      /**
       * Shows the current playlist, restores the saved scroll position and, if requested, starts
       * auto-play. It does nothing before onCreate has found the recycler view.
       */
      private void refreshPlaylistView() {

          if (recyclerView == null) {

              return;

          }


          // The adapter is created once with this activity as its click and context-menu listener;
          // later calls only swap its playlist.
          if (recyclerView.getAdapter() == null) {

              recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                          R.layout.audio_list_row_audio341926));

          }

          else {

              PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

              if (adapter != null) {

                  adapter.setPlaylist(playlist);

              }

          }


          // The scroll position comes from getPreferences, which is private to this activity and
          // separate from the file holding the modes.
          SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

          if (prefs != null) {

              // Defaults to row 0 when savePlaylistState has never run.
              int index = prefs.getInt("listIndex", 0);

              if (layoutManager != null) {

                  layoutManager.scrollToPosition(index);

              }

          }


          // Auto-play needs both the list and the service; if either is missing, the requests stay
          // set for onServiceConnected to use.
          if (playlist == null || audioService == null) {

              return;

          }


          if (autoPlayTrack >= 0) {

              boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

              // Auto-play happens only when the service is stopped, or is paused on a different
              // list, so a track already playing is not restarted.
              if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {

                  playTrackAt(autoPlayTrack);

              }

              // The request is consumed even when auto-play was skipped because the service was
              // busy.
              autoPlayTrack = -1;

          }

          else if (!shouldAutoPlayFirst) {

              // Nothing was requested, so shouldAutoPlayFirst needs no reset.
              return;

          }

          else {

              // Same rule as above, for the first track: a stopped service, or one paused on
              // another list, starts track 0.
              boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

              if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {

                  playTrackAt(0);

              }

          }


          shouldAutoPlayFirst = false;

      }


      private SharedPreferences getAudioPreferences() {

          // A fixed preferences file name, not tied to this class, unlike the scroll-state
          // preferences from getPreferences.
          return getSharedPreferences("com.ixrovo.myapp.AudioActivity", Context.MODE_PRIVATE);

      }


      /**
       * Returns the stored repeat mode, OFF when none is stored. valueOf throws
       * IllegalArgumentException if the stored name matches no RepeatMode constant.
       */
      private Playlist.RepeatMode getRepeatMode() {

          Playlist.RepeatMode mode = null;

          SharedPreferences prefs = getAudioPreferences();

          if (prefs != null) {

              String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

              mode = Playlist.RepeatMode.valueOf(modeName);

          }

          // The fallbacks to the playlist, the service, then OFF apply only when no preferences
          // object was obtained.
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
       * Returns the stored shuffle mode, SEQUENTIAL when none is stored; it uses the same valueOf
       * rule and fallback order as getRepeatMode.
       */
      private Playlist.ShuffleMode getShuffleMode() {

          Playlist.ShuffleMode mode = null;

          SharedPreferences prefs = getAudioPreferences();

          if (prefs != null) {

              String modeName = prefs.getString("PLAYLIST_MODE",

                                    Playlist.ShuffleMode.SEQUENTIAL.name());

              mode = Playlist.ShuffleMode.valueOf(modeName);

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
       * Saves the first fully visible row, the player state and the current track index. onPause
       * and the refresh action call it, and refreshPlaylistView reads the row back.
       */
      private void savePlaylistState() {

          if (layoutManager != null) {

              int index = layoutManager.findFirstCompletelyVisibleItemPosition();

              // -1 means no row is fully visible, for example in an empty list, so 0 is stored
              // instead.
              if (index == -1) {

                  index = 0;

              }

              SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

              if (prefs != null) {

                  SharedPreferences.Editor editor = prefs.edit();

                  if (editor != null) {

                      editor.putInt("listIndex", index);

                      if (playlist != null) {

                          // The player state and track index are saved only when a playlist
                          // exists; the scroll row is saved regardless.
                          editor.putString("playerState", playlist.playerState.name());

                          editor.putInt("currentTrack", playlist.currentIndex());

                      }

                      editor.commit();

                  }

              }

          }

      }


     /**
      * Check used throughout the UI: the service is known and holds the same playlist as this
      * screen. When it is false, the controls show the idle state and service broadcasts are
      * ignored.
      */
     private boolean isPlayingCurrentPlaylist() {

         return (audioService != null && playlist != null &&

                          playlist.isSamePlaylist(audioService.getPlaylist()));

     }


        private boolean canWriteSettings() {

            boolean result;

            // Before Android 6.0 (API 23, M) the write-settings permission is granted at install
            // time, so no runtime check is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                result = Settings.System.canWrite(this);

            }

            else {

                result = true;

            }

            return result;

        }


      /**
       * Returns true when no TelephonyManager is available; otherwise only a device with a phone
       * radio (phone type other than NONE) counts as having telephony.
       */
      private boolean hasTelephony() {

          boolean result = true;

          TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

          if (tm != null) {

              result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

          }

          return result;

      }


      /**
       * Shows the refresh progress by expanding the refresh item's action view. Before the menu
       * exists, the request is stored in startProgressWhenActionReady and onCreateOptionsMenu
       * replays it.
       */
      private void updateRefreshMenu() {

          boolean progress;

          if (refreshMenuItem != null) {

              android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

              progress = false; //already done

          }

          else {

              progress = true; //done later in onCreateOptionsMenu()

          }

          startProgressWhenActionReady = progress;

      }


      /**
       * Puts the seek bar and the current time label back to zero, looking the seek bar up if
       * needed.
       */
      private void resetSeekBar() {

          if (seekBar == null) {

              seekBar = (SeekBar) findViewById(R.id.seekbar);

          }

          if (seekBar != null) {

              seekBar.setProgress(0);

          }

          setCurrentTimeText("0:00");

      }


    /**
     * Collapses the refresh action view and drops any stored progress request, so a menu built
     * later does not start the spinner again.
     */
    private void stopRefreshSpinner() {

        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        }

        startProgressWhenActionReady = false;

    }


      /**
       * Rebuilds the playback controls from the service state. seekBar is looked up on every call
       * because onStop clears it.
       */
      private void refreshPlaybackUi() {

          seekBar = (SeekBar) findViewById(R.id.seekbar);

          if (seekBar != null) {

              // No service, or the service plays another list: the controls show the idle state
              // with a disabled bar, 0:00 times, the no_track title, no blinking, and rows redrawn
              // without a playing mark.
              if (audioService == null || !isPlayingCurrentPlaylist()) {

                  seekBar.setEnabled(false);

                  seekBar.setProgress(0);


                  updatePlayPauseButtons(false);


                  setCurrentTimeText("0:00");

                  setTotalTimeText("0:00");


                  setTrackTitle(getString(R.string.no_track));


                  stopBlinking();

                  RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if (adapter != null) {

                      adapter.notifyDataSetChanged();

                  }

              }

              else {

                  // The bar is enabled only while the service plays this list, so dragging it
                  // cannot seek someone else's track.
                  seekBar.setEnabled(true);


                  // Without loaded media there is no duration, so the bar only goes back to 0.
                  if (audioService.hasMedia()) {

                      // The bar's range is the track duration, so progress values are positions in
                      // the same units as getPosition and seekTo.
                      seekBar.setMax(audioService.getDuration());


                      // The service's now-playing text replaces the title only when the title view
                      // was dropped, no title was ever set, or it still shows no_track. A status
                      // or error text stays in place otherwise.
                      if (trackTitleText == null || statusText == null ||

                               statusText.equals(getString(R.string.no_track))) {

                          setTrackTitle(audioService.getNowPlayingText());

                      }


                      String time;


                      int pos = audioService.getPosition();

                      if (pos != -1) {

                          seekBar.setProgress(pos);

                          time = TimeFormat.format(pos);

                      }

                      else {

                          seekBar.setProgress(0);

                          time = "0:00";

                      }

                      setCurrentTimeText(time);


                      // A duration of -1 (unknown, for example on a live stream) shows "0:00" as
                      // the total time.
                      int dur = audioService.getDuration();

                      time = (dur != -1 ? TimeFormat.format(dur) : "0:00");


                      setTotalTimeText(time);


                      // Progress ticks restart only while playing; while paused the bar stays at
                      // the position set above.
                      if (audioService.isPlaying()) {

                          seekBar.postDelayed(progressUpdater, 1000L);

                      }

                  }

                  else {

                      seekBar.setProgress(0);

                  }


                  // Reinstalled on every refresh. Only user drags act; the service's own progress
                  // updates also fire onProgressChanged, but with fromUser false.
                  SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {

                      @Override
                      public void onStartTrackingTouch(SeekBar seekBar) {

                      }

                      @Override
                      public void onStopTrackingTouch(SeekBar seekBar) {

                      }

                      @Override
                      public void onProgressChanged(SeekBar seekBar, int progress,

                                                    boolean fromUser) {

                          if (fromUser && audioService != null) {

                              // The drag seeks only when the service plays this list, while the
                              // time label follows the thumb in every case.
                              if (isPlayingCurrentPlaylist()) {

                                    audioService.seekTo(progress);

                              }


                              setCurrentTimeText(TimeFormat.format(progress));

                          }

                      }

                  };

                  seekBar.setOnSeekBarChangeListener(listener);


                  // The play and pause buttons follow the service's playing flag, which
                  // updatePlayPauseButtons limits to this playlist.
                  updatePlayPauseButtons(audioService.isPlaying());

              }

          }

      }


    /**
     * Asks the playlist manager to write the current playlist to the playlist file; PLAYLIST_SAVED
     * or ERROR reports the outcome.
     */
    private void savePlaylistToFile() {

        Intent intent = new Intent("com.ixrovo.myapp.Audio341926.PlaylistManager.action.SAVE", null,
                                   this, Audio341926_PlaylistManager.class);

        intent.putExtra("com.ixrovo.myapp.PlaylistManager.extra.FILENAME", "Audio341926_playlist.json");

        // The manager reads the list from this static slot, so it is set before the intent is
        // sent.
        Audio341926_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);

    }


      private void startBlinking() {

          if (blinker != null) {

              blinker.start();

          }

      }


      /**
       * Does nothing while the time label is missing. Otherwise blinking stops and the label is
       * forced visible, so it is never left hidden between ticks.
       */
      private void stopBlinking() {

          if (blinker != null && currentTimeText != null) {

              blinker.stop();

              currentTimeText.setVisibility(View.VISIBLE);

          }

      }


      /**
       * Redraws both indicators from the stored modes, not from either playlist object.
       */
      private void updateModeIcons() {

          updateShuffleIcon(getShuffleMode());

          updateRepeatIcon(getRepeatMode());

      }


      /**
       * Row tap: negative positions, such as non-selectable rows, are ignored; any other position
       * plays that track through playTrackAt.
       */
      @Override
      public void onItemClick(int position) {

          if (position < 0) {

              return; //not selectable

          }


          playTrackAt(position);


          getAnalyticsEvent();

          getActivityTitleForAnalytics();

      }


      /**
       * Builds a row's context menu. Each entry's group id names the action and its item id
       * carries the row position, which onContextItemSelected reads back. The group ids 1, 2 and 3
       * are also the action codes of the permission chain.
       */
      @Override
      public void onCreateContextMenu(ContextMenu menu, int position) {

          // Rows without a valid playlist index get no menu entries at all.
          if (playlist == null || !playlist.isValidIndex(position)) {

              return;

          }


          AudioItem item = playlist.getItem(position);

          if (item != null) {

              menu.setHeaderTitle(item.title);

              // Group 6 opens the track info dialog and is offered only for rows that have an
              // item.
              menu.add(6, position, 0, R.string.audio_context_menu_track_info);

          }

          else {

              menu.setHeaderTitle(R.string.audio_context_menu_title);

          }


          // The ringtone entry also needs telephony, matching the check in setMediaAsSound;
          // notification and alarm entries do not.
          if (ringtoneEnabled && hasTelephony()) {

              menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

          }


          if (notificationEnabled) {

              menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

          }


          if (alarmEnabled) {

              menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

          }


          if (shareEnabled) {

              menu.add(4, position, 0, R.string.audio_context_menu_share);

          }

      }


    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio341926_activity_title);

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

        // The parent activity classes come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);

    }


    @Override
    protected boolean isDetailActivity() {

        return false;

    }


    @Override
    protected boolean isParentReachable() {

        // Reachable only when the "material" theme is enabled.
        return themeChecker.isThemeEnabled(this, "material");

    }


      @Override
      protected boolean isToolbarEnabled() {

          return true;

      }


        /**
         * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission;
         * super.onActivityResult runs for every code afterwards.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {

            if (requestCode == 50) {

                // The user came back without granting access, so the pending set-as-sound request
                // is dropped.
                if (!canWriteSettings()) {

                    pendingAction = -1;

                    pendingIndex = -1;

                }

                else if (pendingAction != -1 && pendingIndex != -1) {

                    // Access was granted and a request is still pending, so the chain moves on to
                    // the storage permission with the same action and index.
                    requestStoragePermission(pendingAction, pendingIndex);

                }

            }

            super.onActivityResult(requestCode, resultCode, data);

        }


    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }


      /**
       * Dispatches the transport and mode buttons by view id; buttons that need the service do
       * nothing while it is unknown.
       */
      @Override
      public void onClick(View view) {

          if (view == null) {

              return;

          }


          int id = view.getId();


          if (id == R.id.play) {

              if (audioService == null) {

                  return;

              }

              // Play hands this list to the service first, so the service plays this screen's
              // playlist and ordering from the start of the track.
              audioService.setPlaylist(playlist);

              audioService.startPosition = 0;


              String action = audioService.getPlayAction();

              Intent intent = new Intent(action, null, Audio341926.this, audioService.getClass());

              // Plays the list's current index, or 0 when there is no list.
              int index = (playlist != null ? playlist.currentIndex() : 0);


              intent.putExtra("com.ixrovo.myapp.extra.TRACK_INDEX", index);

              intent.putExtra("com.ixrovo.myapp.extra.PLAYER_TYPE", 0);

              startService(intent);


              getAnalyticsEvent();

              getActivityTitleForAnalytics();

          }

          else if (id == R.id.pause) {

              // Pause and stop only send the service's own action strings; the resulting state
              // comes back through AudioServiceReceiver.
              if (audioService == null) {

                  return;

              }

              else {

                  String action = audioService.getPauseAction();

                  Intent intent = new Intent(action, null, Audio341926.this, audioService.getClass());

                  startService(intent);

              }

          }

          else if (id == R.id.stop) {

              if (audioService == null) {

                  return;

              }

              else {

                  String action = audioService.getStopAction();

                  Intent intent = new Intent(action, null, Audio341926.this, audioService.getClass());

                  startService(intent);

              }

          }

          else if (id == R.id.prev) {

              // When the service plays this list, previous goes through the service; otherwise
              // only the local current-track cursor moves back and the rows are redrawn, with no
              // audio.
              if (isPlayingCurrentPlaylist()) {

                  String action = audioService.getPrevAction();

                  Intent intent = new Intent(action, null, Audio341926.this, audioService.getClass());

                  startService(intent);

              }

              else if (playlist != null) {

                  playlist.previous();

                  RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if (adapter != null) {

                   adapter.notifyDataSetChanged();

                  }

              }

              else {

                  Toast.makeText(Audio341926.this, R.string.error_no_playlist,

                                 Toast.LENGTH_LONG).show();

              }

          }

          else if (id == R.id.next) {

              // Next works like previous: through the service when it plays this list, otherwise a
              // MANUAL advance of the local cursor only.
              if (isPlayingCurrentPlaylist()) {

                  String action = audioService.getNextAction();

                  Intent intent = new Intent(action, null, Audio341926.this, audioService.getClass());

                  startService(intent);

              }

              else if (playlist != null) {

                  playlist.advance(Playlist.AdvanceCause.MANUAL);

                  RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if (adapter != null) {

                      adapter.notifyDataSetChanged();

                  }

              }

              else {

                  Toast.makeText(Audio341926.this, R.string.error_no_playlist,

                                 Toast.LENGTH_LONG).show();

              }

          }

          else if (id == R.id.indicator_shuffle) {

              // The shuffle button switches between SEQUENTIAL and SHUFFLE, based on the stored
              // mode rather than either playlist.
              Playlist.ShuffleMode mode = getShuffleMode();


              if (mode == Playlist.ShuffleMode.SEQUENTIAL) {

                  setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,

                                  getString(R.string.audio_shuffle_is_on));

              }

              else {

                  setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,

                                  getString(R.string.audio_shuffle_is_off));

              }

          }

          else if (id == R.id.indicator_repeat) {

              Playlist.RepeatMode mode;


              // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
              // toast for each step.
              mode = getRepeatMode();

              switch (mode) {

                  case OFF: {

                      setRepeatMode(Playlist.RepeatMode.ONE_TRACK,

                                    getString(R.string.repeating_current_song));

                      break;

                  }

                  case ONE_TRACK: {

                      setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,

                                    getString(R.string.repeating_all_songs));

                      break;

                  }

                  case ALL_TRACKS: {

                      setRepeatMode(Playlist.RepeatMode.OFF,

                                    getString(R.string.repeat_is_off));

                      break;

                  }

                  default:

                      break;

              }

          }

      }


    /**
     * Handles the row context menu. The item id is the row position and the group id the action;
     * an id of -1 goes to the base class. Every handled group returns true even when its checks
     * fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int index = item.getItemId();

        if (index == -1) {

            return super.onContextItemSelected(item);

        }


        // Groups 1 to 3 set sounds, 4 shares, 6 shows info, and 11 to 19 cover download, playback
        // and cache actions.
        int groupId = item.getGroupId();


        switch (groupId) {

            // Storing the item before showDialog(3) lets onPrepareDialog pick the right info task,
            // and lets onSaveInstanceState keep the fetch across recreation.
            case 6: { // track info

                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {

                        audioItem.type.isLive();

                        trackInfoItem = audioItem;

                        showDialog(3);

                    }

                }

                return true;

            }

            // Groups 1 to 3 follow one pattern: with write-settings access, go straight to the
            // storage step; without it, ask for write-settings access first. Both paths record the
            // action code and the row.
            case 1: { // ringtone

                if (ringtoneEnabled) {

                    if (canWriteSettings()) {

                        requestStoragePermission(1, index);

                        return true;

                    }


                    requestWriteSettingsPermission(1, index);

                }

                return true;

            }

            case 2: { // notification sound

                if (notificationEnabled) {

                    if (canWriteSettings()) {

                        requestStoragePermission(2, index);

                        return true;

                    }


                    requestWriteSettingsPermission(2, index);

                }

                return true;

            }

            case 3: { // alarm sound

                if (alarmEnabled) {

                    if (canWriteSettings()) {

                        requestStoragePermission(3, index);

                        return true;

                    }


                    requestWriteSettingsPermission(3, index);

                }

                return true;

            }

            // Share sends the track's now-playing text as plain text to any app that accepts
            // ACTION_SEND. An empty text is replaced by listening_to with the application name.
            case 4: { // share

                if (shareEnabled) {

                    Intent intent = null;

                    if (playlist != null) {

                        AudioItem ai = playlist.getItem(index);

                        if (ai != null) {

                            String msg = buildNowPlayingText(ai);

                            String text = (msg.length() == 0
                                    ? getString(R.string.listening_to,
                                                AppNameResolver.getAppName(this, appNameResId))
                                    : msg);

                            intent = new Intent(Intent.ACTION_SEND);

                            intent.setType("text/plain");

                            intent.putExtra(Intent.EXTRA_TEXT, text);

                        }

                        else {

                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();

                        }

                    }

                    else {

                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    }

                    if (intent != null) {

                        startActivity(intent);

                    }

                }

                return true;

            }

            // Download and play: a play intent for this row is wrapped in a PendingIntent and
            // handed to the cache download. The track then plays through AudioService once it is
            // cached.
            case 11: { // download and play

                if (playlist != null) {

                    AudioItem ai = playlist.getItem(index);

                    if (ai != null && ai.isDownloadable() && !ai.type.isLive()) {

                        // Each PendingIntent gets its own request code from IdGenerator, so
                        // downloads started from different rows do not reuse one another's pending
                        // intent.
                        int funcId = IdGenerator.next();

                        Playlist currentPlaylist = playlist;

                        String title = ai.title;

                        Intent playIntent = new Intent("com.ixrovo.myapp.audio.action.PLAY",

                                                       null, this, AudioService.class);

                        playIntent.putExtra("com.ixrovo.myapp.extra.TRACK_INDEX", index);

                        playIntent.putExtra("com.ixrovo.myapp.extra.PLAYER_TYPE", 0);

                        // The play intent carries the playlist id and the manager's action prefix
                        // along with the track index.
                        if (currentPlaylist != null) {

                            playIntent.putExtra("com.ixrovo.myapp.extra.PLAYLIST_ID",
                                                currentPlaylist.id);

                        }

                        playIntent.putExtra("com.ixrovo.myapp.extra.PLAYLIST_MANAGER_PREFIX",

                                Audio341926_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty()) {

                            playIntent.putExtra("com.ixrovo.myapp.extra.TITLE", title);

                        }

                        // The load intent is nested as a PendingIntent, so the playlist file can
                        // be loaded through the manager when the play intent runs.
                        Intent loadIntent = Audio341926_PlaylistManager.createLoadIntent(this,
                                                     "Audio341926_playlist.json");

                        PendingIntent pendIntent = PendingIntent.getService(this,

                                                    IdGenerator.next(),
                                                    loadIntent, 0);

                        playIntent.putExtra("com.ixrovo.myapp.extra.PLAYLIST_LOAD_INTENT", pendIntent);

                        PendingIntent pi;

                        pi = PendingIntent.getService(this, funcId, playIntent, 0);

                        if (pi != null) {

                            // A bound cache service queues the download directly; otherwise the
                            // DOWNLOAD intent carries the url, AUTOPLAY true and the play
                            // PendingIntent to AudioCacheService.
                            if (audioCacheService != null) {

                                audioCacheService.enqueueDownload(ai.url, false, true, pi);

                            }

                            else {

                                Intent intent = new Intent("com.ixrovo.myapp.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.ixrovo.myapp.extra.FROM_URI", ai.url);

                                intent.putExtra("com.ixrovo.myapp.extra.AUTOPLAY", true);

                                intent.putExtra("com.ixrovo.myapp.extra.AUTOPLAY_INTENT", pi);

                                startService(intent);

                            }

                        }

                        else {

                            // Without a PendingIntent there is nothing to start after the
                            // download, so only an error is shown.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,

                                           Toast.LENGTH_LONG).show();

                            return true;

                        }


                        getAnalyticsEvent();

                        getActivityTitleForAnalytics();

                    }

                }

                return true;

            }

            // Plain download: the same bound-or-intent choice as above, with AUTOPLAY false and no
            // play intent. Live and non-downloadable items are skipped.
            case 12: { // download

                if (playlist != null) {

                    AudioItem ai = playlist.getItem(index);

                    if (ai != null && ai.isDownloadable() && !ai.type.isLive()) {

                        if (audioCacheService != null) {

                            audioCacheService.downloadFile(ai.url);

                        }

                        else {

                            Intent intent = new Intent("com.ixrovo.myapp.AudioCache.action.DOWNLOAD", null,

                                       getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.ixrovo.myapp.extra.FROM_URI", ai.url);

                            intent.putExtra("com.ixrovo.myapp.extra.AUTOPLAY", false);

                            startService(intent);

                        }

                    }

                }

                return true;

            }

            case 13: { // cancel download

                // Cancelling needs the bound cache service; without it, the request does nothing.
                if (playlist != null && audioCacheService != null) {

                    AudioItem ai = playlist.getItem(index);

                    if (ai != null) {

                        audioCacheService.cancelDownload(ai.url);

                    }

                }

                return true;

            }

            case 14:

            case 15: {

                playTrackAt(index);


                getAnalyticsEvent();

                getActivityTitleForAnalytics();

                return true;

            }

            // Pause and stop from the menu apply only when the row is the current track of the
            // list the service is playing; other rows do nothing.
            case 16: { // pause

                if (audioService != null && playlist != null &&

                                playlist.isSamePlaylist(audioService.getPlaylist()) &&

                                playlist.isCurrentIndex(index)) {

                    audioService.startPosition = 0;

                    audioService.setPlayOnLoad(false);


                    String action = audioService.getPauseAction();

                    Intent intent = new Intent(action, null, this, audioService.getClass());

                    startService(intent);

                }

                return true;

            }

            case 17: { // stop

                if (audioService != null && playlist != null &&

                                playlist.isSamePlaylist(audioService.getPlaylist()) &&

                                playlist.isCurrentIndex(index)) {

                    audioService.startPosition = 0;

                    audioService.setPlayOnLoad(false);


                    String action = audioService.getStopAction();

                    Intent intent = new Intent(action, null, this, audioService.getClass());

                    startService(intent);

                }

                return true;

            }

            // Restart: the current track in the service seeks to 0; any other row only has its
            // saved progress in the cache reset to 0, so it starts from the beginning next time.
            case 18: { // restart from the beginning

                if (audioService != null && playlist != null) {

                    boolean update = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

                        audioService.startPosition = 0;

                        audioService.setPlayOnLoad(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {

                            audioCacheService.setProgress(playlist.getUri(index), 0);

                        }

                        update = true;

                    }

                    else if (audioCacheService != null) {

                        audioCacheService.setProgress(playlist.getUri(index), 0);

                        update = true;

                    }


                    // Rows are redrawn only if something changed, so progress indicators show the
                    // reset.
                    if (update) {

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {

                            adapter.notifyDataSetChanged();

                        }

                    }

                }

                return true;

            }

            // Delete removes the cached copy through the bound cache service, or through a DELETE
            // intent with the url when the service is not bound.
            case 19: { // delete download

                if (playlist != null) {

                    AudioItem ai = playlist.getItem(index);

                    if (ai != null) {

                        if (audioCacheService != null) {

                            audioCacheService.deleteCached(ai.url);

                        }

                        else {

                            Intent intent = new Intent("com.ixrovo.myapp.AudioCache.action.DELETE", null,

                                       getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.ixrovo.myapp.extra.FROM_URI", ai.url);

                            startService(intent);

                        }

                    }

                }

                return true;

            }

            default: {

                return super.onContextItemSelected(item);

            }

        }

    }


    /**
     * Sets up the controls, the list and restored state, then picks how to obtain the playlist.
     * Playback binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ViewStub stub;

          broadcastManager = LocalBroadcastManager.getInstance(this);


          setToolbarTitle(R.string.Audio341926_activity_title);


          stub = (ViewStub) findViewById(R.id.music_controls);

          if (stub != null) {

              // The controls layout replaces the stub. View.NO_ID leaves the inflated root with
              // the id from its own layout instead of overriding it.
              stub.setLayoutResource(R.layout.music_controls);

              stub.setInflatedId(View.NO_ID);

              View inflatedView = stub.inflate();

              // If inflation returned nothing, the stub is hidden so it takes no space.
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


          ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

          if (prevButton != null) {

              prevButton.setOnClickListener(this);

          }


          ImageButton nextButton = (ImageButton) findViewById(R.id.next);

          if (nextButton != null) {

              nextButton.setOnClickListener(this);

          }


          ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

          if (shuffleButton != null) {

              shuffleButton.setOnClickListener(this);

          }


          ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

          if (repeatButton != null) {

              repeatButton.setOnClickListener(this);

          }


          // The layout must contain the recycler view; it is used without a null check here and in
          // later methods.
          recyclerView = (RecyclerView) findViewById(R.id.recycler);

          recyclerView.setHasFixedSize(true);


          layoutManager = new LinearLayoutManager(this);

          recyclerView.setLayoutManager(layoutManager);


          if (appNameResId == -1) {

              appNameResId = AppNameResolver.getDefaultId(this);

          }


          // true while a track info dialog is shown or being prepared
          boolean restoringTrackInfo;

          // A recreated activity restores the track info dialog state, the title, the refresh
          // flags and the expandable flag from the bundle.
          if (savedInstanceState != null) {

              restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

              showingTrackInfo = restoringTrackInfo;

              lastBadHtml = savedInstanceState.getString("LastBad7Html");

              trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

              // A fetch that was in progress counts as restoring track info even when the dialog
              // itself was not yet showing.
              if (trackInfoItem != null) {

                  restoringTrackInfo = true;

              }


              trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

              trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");

              trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");

              trackInfoYear = savedInstanceState.getString("TrackInfoYear");

              trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

              trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

              trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);


              statusText = savedInstanceState.getString("StatusText");

              // The saved title is shown right away; the service may replace it later in
              // refreshPlaybackUi.
              if (statusText != null) {

                  setTrackTitle(statusText);

              }


              startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

              needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");


              playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

          }

          else {

              restoringTrackInfo = false;

          }


          Intent intent = getIntent();

          if (intent != null) {

              // -1 means the launching intent asked for no particular track.
              autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

              intent.getBooleanExtra("fromNotification", false);

          }


          shouldAutoPlayFirst = false;


          // Unless the manager is already loading or expanding, expandable lists are loaded
          // through the manager and others are built straight from the resource arrays.
          if (!Audio341926_PlaylistManager.isLoadingOrExpanding(this)) {

              playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio341926_track_types,
                                                            R.array.Audio341926_track_files);


              if (playlistIsExpandable) {

                  needRefreshAction = true;

                  // 24 hours in milliseconds, 86,400,000: the oldest saved playlist file that the
                  // load accepts.
                  long maxAge = 24 * 60 * 60 * 1000;

                  // While a track info dialog is being restored, 0 is passed as the maximum age
                  // instead.
                  if (showingTrackInfo || restoringTrackInfo) {

                      maxAge = 0;

                  }

                  loadPlaylistWithMaxAge(maxAge);

              }

              else {

                  // A list that is not expandable is built directly from the four resource arrays,
                  // with the stored modes and the class name as its id, and shown at once.
                  Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);

                  pe.folder = "Audio341926/playlist_818603_702461_341926";

                  pe = pe.withResources(this, R.array.Audio341926_track_files, R.array.Audio341926_track_titles,

                                        R.array.Audio341926_track_descriptions, R.array.Audio341926_track_types);

                  pe.loadMode = Playlist.LoadMode.AUTOMATIC;

                  pe.shuffleMode = getShuffleMode();

                  pe.repeatMode = getRepeatMode();

                  pe.id = this.getClass().getName();


                  playlist = pe.build();

                  refreshPlaylistView();

              }

          }

          else {

              // The manager is already busy. On a fresh start the expandable flag and refresh
              // action are recomputed; a restored activity keeps the values from its bundle.
              if (savedInstanceState == null) { //not looking to resume state

                  playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio341926_track_types,
                                                                R.array.Audio341926_track_files);

                  needRefreshAction = playlistIsExpandable;

              }


              // An expansion already in progress shows the refresh spinner, which the
              // PLAYLIST_EXPANDED broadcast stops later.
              if (Audio341926_PlaylistManager.isExpanding(this)) {

                  updateRefreshMenu();

              }

          }


          // Hardware volume keys on this screen adjust the music stream.
          setVolumeControlStream(AudioManager.STREAM_MUSIC);


          AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));


          Display display;

          display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

          if (display != null) {

              displayRotation = display.getRotation();

          }


          // -1 derives the control tints from the toolbar theme until onToolbarSwatchReady
          // supplies a colour.
          applyThemeColor(-1);

      }


    /**
     * Creates the managed dialogs: 2 is the track info dialog and 3 the progress dialog shown
     * while info is fetched. Their content is set in onPrepareDialog each time they are shown.
     */
    @SuppressLint("InflateParams")

    @Override
      protected Dialog onCreateDialog(int id) {

          switch (id) {

              case 2: {

                  LayoutInflater inflater = LayoutInflater.from(this);

                  // Inflating with no parent is acceptable because the dialog supplies the
                  // container.
                  trackInfoView = inflater.inflate(R.layout.audio_track_info, null);


                  android.support.v7.app.AlertDialog.Builder builder;

                  builder = new android.support.v7.app.AlertDialog.Builder(this);

                  Dialog alert = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                      @Override
                      public void onClick(DialogInterface dialog, int which) {

                          // OK and cancel both clear showingTrackInfo, so a recreated activity
                          // does not show the dialog again.
                          showingTrackInfo = false;

                      }

                  }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                      @Override
                      public void onCancel(DialogInterface dialog) {

                          showingTrackInfo = false;

                      }

                  }).create();

                  return alert;

              }

              case 3: {

                  ProgressDialog dialog;

                  dialog = new ProgressDialog(this);


                  dialog.setMessage(getString(R.string.getting_track_info));

                  // Indeterminate, because the info tasks report no progress.
                  dialog.setIndeterminate(true);


                  DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {

                      @Override
                      public void onCancel(DialogInterface dialog) {

                          // Cancelling stops the running fetch and removes the dialog, so a later
                          // showDialog(3) creates a new one.
                          if (trackInfoTask != null) {

                              trackInfoTask.cancel(true);

                              trackInfoTask = null;

                              trackInfoItem = null;

                              removeDialog(3);

                          }

                      }
                  };
                  dialog.setOnCancelListener(listener);


                  return dialog;

              }

              default:

                  return super.onCreateDialog(id);

          }

      }


    /**
     * Builds the options menu, keeping or removing the share and refresh items according to
     * shareMenuVisible and needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

          MenuInflater inflater;

          inflater = getMenuInflater();

          inflater.inflate(R.menu.audio_list_options_menu, menu);


          if (shareMenuVisible) {

              MenuItem item;

              item = menu.findItem(R.id.share);

              if (item != null) {

                  item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);


                  if (item != null) {

                      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                      item.setIcon(R.drawable.ic_share_black_24dp);

                  }

              }

          }

          else {

              menu.removeItem(R.id.share);

          }


          if (needRefreshAction) {

              // The refresh item is kept for spinner use, and a progress request made before the
              // menu existed is replayed now.
              refreshMenuItem = menu.findItem(R.id.refresh);

              if (startProgressWhenActionReady) {

                  updateRefreshMenu();

              }

          }

          else {

              // Without the refresh action the item is removed and its reference dropped, so
              // updateRefreshMenu only stores requests.
              refreshMenuItem = null;

              menu.removeItem(R.id.refresh);

          }


          return super.onCreateOptionsMenu(inflater, menu, false);

      }


    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();


        // The content ad is loaded again into the same layout once the delayed ad load fires.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }


    /**
     * Stops any info fetch and drops the service reference, so no later code path uses the service
     * through this activity.
     */
    @Override
      protected void onDestroy() {

          if (trackInfoTask != null) {

              trackInfoTask.cancel(true);

              trackInfoTask = null;

          }

          trackInfoItem = null;


          audioService = null;


          super.onDestroy();

      }


      /**
       * Handles the options menu. Items not handled here, or repeat choices made without a
       * playlist, fall through to the base class.
       */
      @Override
      public boolean onOptionsItemSelected(MenuItem item) {

          boolean handled = true;

          switch (item.getItemId()) {

              // No current-track action is available here; this item always reports
              // no_current_track.
              case R.id.goto_current_track: {

                  Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                  break;

              }

              case R.id.refresh: {

                  // The scroll position is saved before the list is rebuilt, so
                  // refreshPlaylistView can restore it afterwards.
                  savePlaylistState();

                  expandPlaylistFromResources();


                  getAnalyticsEvent();

                  getActivityTitleForAnalytics();


                  break;

              }

              case R.id.repeat_mode_all: {

                  if (playlist != null) {

                      setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                  }

                  else {

                      handled = false;

                  }

                  break;

              }

              case R.id.repeat_mode_off: {

                  if (playlist != null) {

                      setRepeatMode(Playlist.RepeatMode.OFF, null);

                  }

                  else {

                      handled = false;

                  }

                  break;

              }

              case R.id.repeat_mode_single: {

                  if (playlist != null) {

                      setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                  }

                  else {

                      handled = false;

                  }

                  break;

              }

              // Share text preference order: the service's now-playing text, ignoring the no_track
              // placeholder, plus the url for a remote item; then the local current track; then
              // listening_to with the application name.
              case R.id.share: {

                  String msg = "";

                  if (audioService != null && audioService.hasMedia()) {

                      String nowPlaying = audioService.getNowPlayingText();

                      if (nowPlaying != null && nowPlaying.length() > 0 &&
                                         !nowPlaying.equals(getString(R.string.no_track))) {

                          msg = getString(R.string.listening_to, nowPlaying);

                      }


                      AudioItem current = audioService.getCurrentItem();

                      // A remote current item adds its url, separated by a space when text is
                      // already present.
                      if (current != null && current.isRemote()) {

                          if (msg.length() > 0) {

                              msg += " ";

                          }

                          msg += current.url;

                      }

                  }

                  else if (playlist != null && playlist.currentIndex() != -1) {

                      // The service has no media, so the local playlist's current track describes
                      // what would be played.
                      msg = buildNowPlayingText(playlist.getCurrentItem());

                  }

                  if (msg.length() == 0) {

                      String subject = AppNameResolver.getAppName(this, appNameResId);

                      msg = getString(R.string.listening_to, subject);

                  }

                  Intent intent = new Intent(Intent.ACTION_SEND);

                  intent.setType("text/plain");

                  intent.putExtra(Intent.EXTRA_TEXT, msg);

                  startActivity(intent);


                  break;

              }

              case R.id.shuffle_mode_off: {

                  setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                  handled = false;

                  break;

              }

              case R.id.shuffle_mode_on: {

                  setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);

                  handled = false;

                  break;

              }

              case R.id.stop: {

                  if (audioService != null) {

                      String action = audioService.getStopAction();

                      Intent intent;

                      intent = new Intent(action, null, Audio341926.this, audioService.getClass());

                      startService(intent);

                  }

                  break;

              }

              default: {

                  handled = false;

                  break;

              }

          }


          // The result of the base class decides whether the item counts as handled.
          if (!handled) {

              if (super.onOptionsItemSelected(item)) {

                  return true;

              }

              else {

                  return false;

              }

          }


          return true;

      }


      @Override
      protected void onPause() {

          super.onPause();


          // The scroll position and player state are saved each time the screen leaves the
          // foreground.
          savePlaylistState();

          retaining = false;

      }


      /**
       * Fills dialog 2 with the stored track info, or, for dialog 3, starts the fetch that the
       * progress dialog waits for.
       */
      @Override
      protected void onPrepareDialog(int id, Dialog dialog) {

          super.onPrepareDialog(id, dialog);


          if (id == 2) {

              // The fields are filled only while the dialog is meant to be showing and its view
              // exists; otherwise the dialog keeps its previous content.
              boolean showTI = (showingTrackInfo && trackInfoView != null);

              if (showTI) {

                  TextView titleView;

                  titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                  if (titleView != null) {

                      String title;

                      // An empty title shows the track_has_no_title text instead.
                      if (trackInfoTitle != null && trackInfoTitle.length() > 0) {

                          title = trackInfoTitle;

                      }

                      else {

                          title = getString(R.string.track_has_no_title);

                      }

                      titleView.setText(title);

                  }


                  {

                      // Artist, album, year, stream and description each follow one pattern: a
                      // non-empty value shows its heading, divider and text, and an empty or null
                      // value hides all three.
                      View artistHeading = trackInfoView.findViewById(R.id.artist_heading);

                      View artistLine = trackInfoView.findViewById(R.id.artist_line);

                      TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                          if (artistHeading != null) {

                              artistHeading.setVisibility(View.VISIBLE);

                          }

                          if (artistLine != null) {

                              artistLine.setVisibility(View.VISIBLE);

                          }

                          if (artistView != null) {

                              artistView.setText(trackInfoArtist);

                              artistView.setVisibility(View.VISIBLE);

                          }

                      }

                      else {

                          if (artistHeading != null) {

                              artistHeading.setVisibility(View.GONE);

                          }

                          if (artistLine != null) {

                              artistLine.setVisibility(View.GONE);

                          }

                          if (artistView != null) {

                              artistView.setVisibility(View.GONE);

                          }

                      }

                  }


                  {

                      View albumHeading = trackInfoView.findViewById(R.id.album_heading);

                      View albumLine = trackInfoView.findViewById(R.id.album_line);

                      TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                          if (albumHeading != null) {

                              albumHeading.setVisibility(View.VISIBLE);

                          }

                          if (albumLine != null) {

                              albumLine.setVisibility(View.VISIBLE);

                          }

                          if (albumView != null) {

                              albumView.setText(trackInfoAlbum);

                              albumView.setVisibility(View.VISIBLE);

                          }

                      }

                      else {

                          if (albumHeading != null) {

                              albumHeading.setVisibility(View.GONE);

                          }

                          if (albumLine != null) {

                              albumLine.setVisibility(View.GONE);

                          }

                          if (albumView != null) {

                              albumView.setVisibility(View.GONE);

                          }

                      }

                  }


                  {

                      View yearHeading = trackInfoView.findViewById(R.id.year_heading);

                      View yearLine = trackInfoView.findViewById(R.id.year_line);

                      TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                      if (trackInfoYear != null && trackInfoYear.length() > 0) {

                          if (yearHeading != null) {

                              yearHeading.setVisibility(View.VISIBLE);

                          }

                          if (yearLine != null) {

                              yearLine.setVisibility(View.VISIBLE);

                          }

                          if (yearView != null) {

                              yearView.setText(trackInfoYear);

                              yearView.setVisibility(View.VISIBLE);

                          }

                      }

                      else {

                          if (yearHeading != null) {

                              yearHeading.setVisibility(View.GONE);

                          }

                          if (yearLine != null) {

                              yearLine.setVisibility(View.GONE);

                          }

                          if (yearView != null) {

                              yearView.setVisibility(View.GONE);

                          }

                      }

                  }


                  {

                      View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);

                      View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                      TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                          if (shoutcastHeading != null) {

                              shoutcastHeading.setVisibility(View.VISIBLE);

                          }

                          if (shoutcastLine != null) {

                              shoutcastLine.setVisibility(View.VISIBLE);

                          }

                          if (shoutcastView != null) {

                              shoutcastView.setText(trackInfoShoutcast);

                              shoutcastView.setVisibility(View.VISIBLE);

                          }

                      }

                      else {

                          if (shoutcastHeading != null) {

                              shoutcastHeading.setVisibility(View.GONE);

                          }

                          if (shoutcastLine != null) {

                              shoutcastLine.setVisibility(View.GONE);

                          }

                          if (shoutcastView != null) {

                              shoutcastView.setVisibility(View.GONE);

                          }

                      }

                  }


                  {

                      View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);

                      View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                      TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                          if (descriptionHeading != null) {

                              descriptionHeading.setVisibility(View.VISIBLE);

                          }

                          if (descriptionLine != null) {

                              descriptionLine.setVisibility(View.VISIBLE);

                          }

                          if (descriptionView != null) {

                              descriptionView.setText(trackInfoDescription);

                              descriptionView.setVisibility(View.VISIBLE);


                              // The scroll is posted, so it runs after the dialog has laid out its
                              // text; scrolling earlier would have no content height to scroll
                              // within.
                              final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                              if (scroll != null) {

                                  scroll.post(new Runnable() {

                                      @Override
                                      public void run() {

                                          scroll.scrollTo(0, trackInfoScrollY);

                                      }

                                  });

                              }

                          }

                      }

                      else {

                          if (descriptionHeading != null) {

                              descriptionHeading.setVisibility(View.GONE);

                          }

                          if (descriptionLine != null) {

                              descriptionLine.setVisibility(View.GONE);

                          }

                          if (descriptionView != null) {

                              descriptionView.setVisibility(View.GONE);

                          }

                      }

                  }

              } //show track info

              return;

          }

          else if (id == 3) {

              // Streams use RemoteInfoTask unless the url equals lastBadHtml; assets and files use
              // the matching info task.
              final AudioItem item = trackInfoItem;

              // A null item, for example after recreation with no fetch saved, goes to the error
              // toast at the end.
              if (item != null) {

                  if (item.type.isLive()) {

                      if (hasNewHtml(item.url)) {

                          trackInfoItem = item;

                          // The remote task reports through Audio341926_TrackSelectionListener,
                          // which receives this activity and the item.
                          RemoteInfoTask task = new RemoteInfoTask(new Audio341926_TrackSelectionListener(this, item));

                          trackInfoTask = task;

                          task.execute(new String[] {item.url});

                          return;

                      }

                      //existing HTML, just show track info
                      showTrackInfo(item, StreamInfo.empty());

                      return;

                  }

                  //item is not a live stream
                  trackInfoItem = item;

                  // Shared by the asset and file tasks. It removes the progress dialog, clears the
                  // fetch state and shows dialog 2 with the tags found; a null info leaves artist,
                  // album and year blank and uses the item title.
                  TrackInfoCallback callback = new TrackInfoCallback() {

                      @Override
                      public void onTrackInfo(TrackInfo info) {

                          removeDialog(3);

                          trackInfoTask = null;

                          trackInfoItem = null;

                          // An empty tag title falls back to the item title, so the dialog always
                          // has the name the list shows.
                          trackInfoTitle = (info != null && info.title.length() > 0) ? info.title : item.title;

                          trackInfoArtist = info != null ? info.artist : "";

                          trackInfoAlbum = info != null ? info.album : "";

                          trackInfoYear = info != null ? info.year : "";

                          trackInfoShoutcast = "";

                          trackInfoDescription = item.description;

                          trackInfoScrollY = 0;

                          showingTrackInfo = true;

                          showDialog(2);

                      }

                  };

                  // Assets are opened from the playlist folder, "folder/url", or from the url
                  // alone when the folder is empty.
                  if (item.isAsset()) {

                      AssetInfoTask assetTask = new AssetInfoTask(callback);

                      trackInfoTask = assetTask;

                      try {

                          String asset = item.url;

                          String folder = playlist.folder;

                          String path = (folder != null && !"".equals(folder) ? folder + "/" + asset : asset);

                          // openFd throws IOException for an asset that is missing or stored
                          // compressed in the APK; the catch below handles both.
                          assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});

                          return;

                      }

                      catch (IOException ex) {

                          // If the asset cannot be opened, the dialog still opens with the title
                          // and description only, posted to the main thread as showTrackInfo does.
                          ex.printStackTrace();

                          trackInfoTask = null;

                          trackInfoItem = null;

                          if (mHandler != null) {

                              mHandler.post(new Runnable() {

                                  @Override
                                  public void run() {

                                      removeDialog(3);

                                      fillTrackInfo(item, StreamInfo.empty());

                                      trackInfoScrollY = 0;

                                      showingTrackInfo = true;

                                      showDialog(2);

                                  }

                              });

                          }

                          return;

                      }

                  }

                  //normal file
                  FileInfoTask fileTask = new FileInfoTask(callback);

                  // Any other item is read as a file from its url.
                  trackInfoTask = fileTask;

                  fileTask.execute(new String[] {item.url});

                  return;

              }


              // With no item, the progress dialog is removed and an error toast is shown instead
              // of any info.
              if (mHandler != null) {

                  mHandler.post(new Runnable() {

                      @Override
                      public void run() {

                          removeDialog(3);

                          Toast.makeText(Audio341926.this,
                                         R.string.error_could_not_get_selected_item,
                                         Toast.LENGTH_LONG).show();

                      }

                  });

              }

          }

      }


    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

          MenuItem item = null;

          Playlist.ShuffleMode shuffleMode;

          Playlist.RepeatMode repeatMode;


          item = menu.findItem(R.id.shuffle_mode);

          if (item != null) {

              SubMenu subMenu = item.getSubMenu();

              if (subMenu != null) {

                  shuffleMode = getShuffleMode();

                  // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                  int resId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?

                                  R.id.shuffle_mode_off : R.id.shuffle_mode_on);


                  item = subMenu.findItem(resId);

                  if (item != null) {

                      item.setChecked(true);

                  }

              }

          }


          item = menu.findItem(R.id.repeat_mode);

          if (item != null) {

              SubMenu subMenu = item.getSubMenu();

              if (subMenu != null) {

                  int resId;


                  repeatMode = getRepeatMode();

                  switch (repeatMode) {

                  case ONE_TRACK:

                      resId = R.id.repeat_mode_single;

                      break;

                  case ALL_TRACKS:

                      resId = R.id.repeat_mode_all;

                      break;

                  // OFF, and any mode not listed, check the repeat-off entry.
                  default:

                      resId = R.id.repeat_mode_off;

                      break;

                  }


                  item = subMenu.findItem(resId);

                  if (item != null) {

                      item.setChecked(true);

                  }

              }

          }


          return super.onPrepareOptionsMenu(menu);

      }


      /**
       * The request code is the action code from requestStoragePermission. A granted permission
       * sets the matching sound for pendingIndex, and a denial does nothing. pendingIndex is not
       * part of the saved state, so after recreation it is -1 and setMediaAsSound reports that no
       * item could be found.
       */
      @Override
      public void onRequestPermissionsResult(int requestCode,
              String[] permissions, int[] grantResults) {

          switch (requestCode) {

              case 1: {

                  // An empty grantResults array, which the system delivers when the request is
                  // interrupted, counts as denied.
                  if ((grantResults.length > 0) && (grantResults[0] ==

                                                PackageManager.PERMISSION_GRANTED)) {

                      setMediaAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);

                  }

                  break;

              }

              case 2: {

                  if ((grantResults.length > 0) && (grantResults[0] ==

                                                PackageManager.PERMISSION_GRANTED)) {

                      setMediaAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);

                  }

                  break;

              }

              case 3: {

                  if ((grantResults.length > 0) && (grantResults[0] ==

                                                PackageManager.PERMISSION_GRANTED)) {

                      setMediaAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);

                  }

                  break;

              }

              default: {

                  super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                  break;

              }

          }

          // The pending request ends here for every request code, granted or not.
          pendingAction = -1; //request is finished

          pendingIndex = -1;

      }


      /**
       * On return to a stopped screen, an expandable playlist is refreshed according to the
       * manager's last recorded status.
       */
      @Override
      protected void onRestart() {

          super.onRestart();


          if (playlistIsExpandable) {

              AdManager.resumeAds();


              PlaylistStatus status = Audio341926_PlaylistManager.readStatus(this);

              // EXPANDED starts a new expansion from resources and returns.
              if (status == PlaylistStatus.EXPANDED) {

                  expandPlaylistFromResources();

                  return;

              }

              // SAVED reloads the playlist file, accepting it if it is at most 24 hours old; other
              // statuses leave the current list in place.
              if (status == PlaylistStatus.SAVED) {

                  long maxAge = 24 * 60 * 60 * 1000;

                  loadPlaylistWithMaxAge(maxAge);

              }

          }

      }


    @Override
    protected void onRestoreInstanceState(Bundle state) {

        super.onRestoreInstanceState(state);

    }


    @Override
    protected void onResume() {

        super.onResume();

    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retaining = true;


        return super.onRetainCustomNonConfigurationInstance();

    }


    /**
     * Saves the dialog state, the fetch in progress, the refresh flags and the title, which
     * onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);


        // The item is saved only while a fetch is running; onCreate treats its presence as a
        // request to restore track info.
        if (trackInfoItem != null) {

            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        }


        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);


        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is not written and onCreate restores 0.
        if (showingTrackInfo) {

            if (trackInfoView != null) {

                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {

                    trackInfoScrollY = scrollView.getScrollY();

                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);

                }

            }

        }


        outState.putString("TrackInfoTitle", trackInfoTitle);

        outState.putString("TrackInfoAlbum", trackInfoAlbum);

        outState.putString("TrackInfoArtist", trackInfoArtist);

        outState.putString("TrackInfoYear", trackInfoYear);

        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);

        outState.putString("TrackInfoDescription", trackInfoDescription);


        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);


        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);


        outState.putString("StatusText", statusText);

    }


    /**
     * Binds the player service once per start, registers the broadcast receivers and refreshes the
     * controls. onStop undoes the binding and the registrations.
     */
    @Override
    protected void onStart() {

          Intent intent;

          IntentFilter filter;


          super.onStart();


          playerType = PodcastPreferences.getPlayerType(this);


          // serviceStartRequested keeps a second bind from being issued while the first is still
          // pending.
          if (!serviceBound && !serviceStartRequested) {

              serviceStartRequested = true;

              intent = new Intent("com.ixrovo.myapp.audio.action.START", null, this, AudioService.class);

              intent.putExtra("com.ixrovo.myapp.extra.PLAYER_TYPE", 0);

              // BIND_AUTO_CREATE creates AudioService if it is not running, and the START action
              // and PLAYER_TYPE 0 travel in the bind intent.
              bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

          }


          // The receivers are created and registered only when missing, so a repeated onStart
          // without onStop registers nothing twice.
          if (audioServiceReceiver == null) {

              // Player broadcasts: state, now-playing text, position, track change and error, all
              // handled by AudioServiceReceiver.
              filter = new IntentFilter("com.ixrovo.myapp.broadcast.STATE_CHANGED");

              filter.addAction("com.ixrovo.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED");

              filter.addAction("com.ixrovo.myapp.broadcast.POSITION_CHANGED");

              filter.addAction("com.ixrovo.myapp.broadcast.TRACK_CHANGED");

              filter.addAction("com.ixrovo.myapp.broadcast.ERROR");

              filter.addCategory(Intent.CATEGORY_DEFAULT);


              audioServiceReceiver = new AudioServiceReceiver();

              if (audioServiceReceiver != null) {

                  broadcastManager.registerReceiver(audioServiceReceiver, filter);

              }

          }


          // Result of SetRingtoneService, the last step of the set-as-sound chain.
          if (setRingtoneReceiver == null) {

              filter = new IntentFilter("com.ixrovo.myapp.SetRingtoneService.RINGTONE_SET");

              filter.addAction("com.ixrovo.myapp.SetRingtoneService.ERROR");

              filter.addCategory(Intent.CATEGORY_DEFAULT);


              setRingtoneReceiver = new SetRingtoneReceiver();

              if (setRingtoneReceiver != null) {

                  broadcastManager.registerReceiver(setRingtoneReceiver, filter);

              }

          }


          // Playlist manager results for load, not loaded, save, expand and error.
          if (playlistManagerReceiver == null) {

              filter = new IntentFilter("com.ixrovo.myapp.Audio341926.PlaylistManager.broadcast.PLAYLIST_LOADED");

              filter.addAction("com.ixrovo.myapp.Audio341926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

              filter.addAction("com.ixrovo.myapp.Audio341926.PlaylistManager.broadcast.PLAYLIST_SAVED");

              filter.addAction("com.ixrovo.myapp.Audio341926.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

              filter.addAction("com.ixrovo.myapp.Audio341926.PlaylistManager.broadcast.ERROR");

              filter.addCategory(Intent.CATEGORY_DEFAULT);


              playlistManagerReceiver = new PlaylistManagerReceiver();

              if (playlistManagerReceiver != null) {

                  broadcastManager.registerReceiver(playlistManagerReceiver, filter);

              }

          }


          // The controls show the current state even before the service connects; in that case
          // they show the idle state.
          refreshPlaybackUi();

      }


      @Override
      protected void onStop() {

          super.onStop();


          // An expandable playlist is written back to its file on every stop, unless the manager
          // is already saving or expanding.
          if (playlistIsExpandable && !Audio341926_PlaylistManager.isSavingOrExpanding(this)) {

              savePlaylistToFile();

          }


          if (cacheTask != null) {

              cacheTask.cancel(true);

              cacheTask = null;

          }


          // A bind still pending is undone too; the flags are cleared so onStart binds again.
          if (serviceBound || serviceStartRequested) {

              // unbindService runs only when a bind was issued, so it is never called for a
              // connection that was not bound.
              unbindService(playerConnection);

              serviceBound = false;

              serviceStartRequested = false;

          }


          if (audioServiceReceiver != null) {

              broadcastManager.unregisterReceiver(audioServiceReceiver);

              audioServiceReceiver = null;

          }


          if (setRingtoneReceiver != null) {

              broadcastManager.unregisterReceiver(setRingtoneReceiver);

              setRingtoneReceiver = null;

          }


          if (playlistManagerReceiver != null) {

              broadcastManager.unregisterReceiver(playlistManagerReceiver);

              playlistManagerReceiver = null;

          }


          // These views are found again on the next refresh.
          trackTitleText = null;

          seekBar = null;


          stopRefreshSpinner();

      }


    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int actionBarColor) {

        // A status bar colour of -1 leaves the controls background unchanged.
        if (statusBarColor != -1) {

            controlsColor = statusBarColor;


            LinearLayout controls;

            controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {

                controls.setBackgroundColor(controlsColor);

            }

        }


        // The action bar colour becomes the active tint, and -1 falls back to the toolbar theme
        // inside applyThemeColor.
        applyThemeColor(actionBarColor);

    }


      @Override
      protected void onUserLeaveHint() {}


      @Override
      protected void setContentView() {

          setContentView(R.layout.audio_main);

      }


    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.ixrovo.myapp.SetRingtoneService.RINGTONE_SET".equals(action)) {

                "com.ixrovo.myapp.SetRingtoneService.ERROR".equals(action);

            }

        }

    }


      /**
       * Receives the playlist manager's results and adopts the list that the manager left in its
       * static current playlist.
       */
      public class PlaylistManagerReceiver extends BroadcastReceiver {

          @Override
          public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();


            // sameList is false whenever audioService is null, so the audioService calls guarded
            // by it below never run without a service.
            boolean sameList = true;


            // Loaded: whether the service already holds this playlist is decided before the field
            // is replaced, because the comparison uses the old list.
            if ("com.ixrovo.myapp.Audio341926.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {

                    sameList = false;

                }


                // The stored modes are read before the new list arrives and then override whatever
                // modes the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();


                Playlist loaded = Audio341926_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {

                    playlist = loaded;

                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;


                    // syncServicePlaylist carries the playing track's position into the new list
                    // and gives the list to the service when both describe the same playlist.
                    syncServicePlaylist(playlist);


                    refreshPlaylistView();

                    updateModeIcons();

                    // The adopted list, with the stored modes, is written back to the playlist
                    // file.
                    savePlaylistToFile();


                    if (sameList) {

                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;

                    }


                    refreshOnPlay();

                    refreshPlaybackUi();

                    logSeekBar();


                    // A service paused on this list blinks the time, just as after connecting.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {

                        startBlinking();

                    }

                    logCacheStatus();

                }

                return;

            }


            if ("com.ixrovo.myapp.Audio341926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Without a usable saved file, the list is rebuilt from the resource arrays.
                expandPlaylistFromResources();

                return;

            }


            // Expanded: the same adoption as for a loaded list, but without saving, because the
            // expand request already asked the manager to save. The spinner stops even when no
            // list came back.
            if ("com.ixrovo.myapp.Audio341926.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {

                    sameList = false;

                }


                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();


                Playlist expanded = Audio341926_PlaylistManager.getCurrentPlaylist();

                if (expanded != null) {

                    playlist = expanded;

                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;


                    syncServicePlaylist(playlist);


                    refreshPlaylistView();

                    updateModeIcons();


                    if (sameList) {

                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;

                    }

                    logCacheStatus();

                }

                stopRefreshSpinner();

                return;

            }


            // Only the ERROR broadcast reaches the status handling; PLAYLIST_SAVED needs no work
            // here.
            if (!"com.ixrovo.myapp.Audio341926.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)

                    && "com.ixrovo.myapp.Audio341926.PlaylistManager.broadcast.ERROR".equals(action)) {

                String value = intent.getStringExtra("com.ixrovo.myapp.PlaylistManager.extra.STATUS");


                if (value != null) {

                    // The status extra must be a PlaylistStatus name; valueOf throws
                    // IllegalArgumentException for anything else.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);


                    switch (status) {

                        case ERROR_SAVING:

                        case ERROR_LOADING:

                            break;

                        // A failed expansion stops the refresh spinner; save and load errors
                        // change nothing here.
                        case ERROR_EXPANDING:

                            stopRefreshSpinner();

                            return;

                        default:

                            return;

                    }

                }

            }

          }

      }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            logCacheStatus();

        }

    }


    /**
     * Turns player broadcasts into control updates while the service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

          @Override
          public void onReceive(Context context, Intent intent) {

              String action = intent.getAction();


              // Broadcasts about another playlist are ignored, so they never change this screen's
              // controls.
              if (!isPlayingCurrentPlaylist()) {

                  return;

              }


              if ("com.ixrovo.myapp.broadcast.STATE_CHANGED".equals(action)) {

                  String value = intent.getStringExtra("com.ixrovo.myapp.extra.STATE");

                  intent.getIntExtra("com.ixrovo.myapp.extra.PLAYER_TYPE", 0);


                  // The STATE extra must name an AudioService.PlayerState constant.
                  AudioService.PlayerState state = AudioService.PlayerState.valueOf(value);

                  switch (state) {

                      // Preparing shows the new title and the pause button at once and resets the
                      // time, before any position is known.
                      case Preparing:
                          {

                              if (audioService != null) {

                                  setTrackTitle(audioService.getNowPlayingText());

                              }


                              updatePlayPauseButtons(true);


                              stopBlinking();


                              if (seekBar != null) {

                                  seekBar.setProgress(0);

                              }

                              setCurrentTimeText("0:00");

                              break;

                          }

                      // Stopped resets the bar and buttons and clears the title, unless it already
                      // shows no_track.
                      case Stopped:
                          {

                              resetSeekBar();


                              updatePlayPauseButtons(false);

                              stopBlinking();


                              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {

                                  setTrackTitle("");

                              }

                              break;

                          }

                      // Playing runs the full refresh, which sets duration and position and
                      // restarts the once-a-second progress updates.
                      case Playing:
                          {

                              refreshOnPlay();

                              refreshPlaybackUi();


                              updatePlayPauseButtons(true);


                              stopBlinking();


                              break;

                          }

                      // Paused keeps the position and blinks the time label.
                      case Paused:
                          {

                              updatePlayPauseButtons(false);


                              startBlinking();


                              break;

                          }

                      default:
                         break;

                  }


                  // Rows are redrawn after every state change so each row shows the new state.
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if (adapter != null) {

                      adapter.notifyDataSetChanged();

                  }

                  return;

              }


              // A position broadcast moves the bar and label directly; without a seek bar it is
              // dropped.
              if ("com.ixrovo.myapp.broadcast.POSITION_CHANGED".equals(action)) {

                  if (seekBar != null) {

                      int pos = intent.getIntExtra("com.ixrovo.myapp.extra.SEEK_POSITION", 0);

                      seekBar.setProgress(pos);


                      setCurrentTimeText(TimeFormat.format(pos));

                      return;

                  }

                  logSeekBar();

                  return;

              }


              // Now-playing text: empty text becomes no_track. While the service is stopped, a
              // real title is blanked, matching the Stopped branch above.
              if ("com.ixrovo.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                  logNowPlaying();


                  String value = intent.getStringExtra("com.ixrovo.myapp.extra.NOW_PLAYING_TEXT");

                  if (value == null || value.length() == 0) {

                      value = getString(R.string.no_track);

                  }

                  else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {

                      if (statusText != null && !statusText.equals(getString(R.string.no_track))) {

                          value = "";

                      }

                  }


                  setTrackTitle(value);

                  return;

              }


              // Only the ERROR broadcast reaches this branch; TRACK_CHANGED needs no work here,
              // and the error message is shown in the title slot.
              if (!"com.ixrovo.myapp.broadcast.TRACK_CHANGED".equals(action)

                      && "com.ixrovo.myapp.broadcast.ERROR".equals(action)) {

                  String value = intent.getStringExtra("com.ixrovo.myapp.extra.ERROR_MESSAGE");

                  if (value != null) {

                      setTrackTitle(value);

                  }

              }

          }

      }


    /**
     * Brings the cache records of the playlist's tracks in line with the files on disk and with
     * the player, off the main thread. It returns whether anything changed, and onPostExecute then
     * redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio341926 activity;


        @Override
        protected final Object doInBackground(Object[] args) {

            // Reads the activity's fields directly, and works only while both the playlist and the
            // cache service are present.
            Playlist list = activity.playlist;

            boolean changed = false;


            if (list != null && activity.audioCacheService != null) {

                // Queued downloads are started only when the network is available.
                boolean canDownload = NetworkState.isNetworkAvailable();


                if (activity.audioService != null) {

                    // Playback state is written only for the current item of the list the service
                    // is playing.
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of a real current item.
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem()
                                                            : AudioItem.empty();

                    int count = activity.playlist.size();

                    changed = false;

                    // Checks isCancelled before each item, so a cancel from onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {

                            continue; //next

                        }


                        String uri = item.url;

                        boolean isCurrent = item.matches(currentItem);


                        // Only items that the cache has a record of as downloaded are checked
                        // against the disk.
                        if (activity.audioCacheService.isDownloaded(uri)) {

                            CacheItem ci = activity.audioCacheService.getCacheItem(uri);

                            if (ci.stored) {

                                // A stored entry stays stored only while its cached file is present.
                                if (!activity.isCachedFilePresent(ci.path)) {

                                    activity.audioCacheService.setStored(uri, false);

                                    changed = true;

                                }

                            }

                            else if (ci.state == CacheItem.CacheState.DOWNLOADED) {

                                // A DOWNLOADED entry that is not yet stored becomes stored if its
                                // file exists, or goes back to NONE if the file is gone; either
                                // way the rows change.
                                if (activity.isCachedFilePresent(ci.path)) {

                                    activity.audioCacheService.setStored(uri, true);

                                }

                                else {

                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);

                                }

                                changed = true;

                            }


                            // The state is read from the entry fetched above, so changes made
                            // earlier in this pass are not reflected in it.
                            CacheItem.CacheState state = ci.state;


                            // A QUEUED entry starts downloading when the network allows it, except
                            // for live or non-downloadable items.
                            if (canDownload && state == CacheItem.CacheState.QUEUED) {

                                if (item.isDownloadable() && !item.type.isLive()) {

                                    activity.audioCacheService.downloadFile(item.url);

                                }

                            }

                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingPlaylist || !isCurrent)) {

                                // A PLAYING or STREAMING entry for an item that is not the
                                // service's current track is marked STOPPED, so only one row shows
                                // as playing.
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

                                changed = true;

                            }

                        }


                        // The current item's entry follows the player: STREAMING while playing a
                        // stream, PLAYING while playing otherwise, and PAUSED while paused. Any
                        // other player state leaves the entry unchanged and skips it.
                        if (playingPlaylist && isCurrent) {

                            AudioCacheService audioCache;

                            CacheItem.CacheState state;

                            if (activity.audioService.isPlaying()) {

                                if (activity.audioService.isStreaming()) {

                                    audioCache = activity.audioCacheService;

                                    state = CacheItem.CacheState.STREAMING;

                                }

                                else {

                                    audioCache = activity.audioCacheService;

                                    state = CacheItem.CacheState.PLAYING;

                                }

                            }

                            else {

                                if (!activity.audioService.isPaused()) {

                                    continue;

                                }

                                audioCache = activity.audioCacheService;

                                state = CacheItem.CacheState.PAUSED;

                            }


                            // Written even if the entry already had this state, so changed is true
                            // whenever the current item is playing or paused.
                            audioCache.setStatus(uri, state);

                            changed = true;

                        }

                    }

                }

                else {

                    // Without a player service, only the stored flag and the file on disk are
                    // reconciled, with the same rules as the first loop.
                    int count = activity.playlist.size();

                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {

                            continue; //next

                        }


                        String uri = item.url;


                        if (activity.audioCacheService.isDownloaded(uri)) {

                            CacheItem ci = activity.audioCacheService.getCacheItem(uri);

                            // A stored entry whose file still exists is skipped and does not count
                            // as a change.
                            if (ci.stored) {

                                if (activity.isCachedFilePresent(ci.path)) {

                                    continue;

                                }

                                activity.audioCacheService.setStored(uri, false);

                            }

                            else {

                                // Entries that are neither stored nor DOWNLOADED are skipped.
                                if (ci.state != CacheItem.CacheState.DOWNLOADED) {

                                    continue;

                                }

                                if (activity.isCachedFilePresent(ci.path)) {

                                    activity.audioCacheService.setStored(uri, true);

                                }

                                else {

                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);

                                }

                            }

                            // Any entry that reaches this point has been changed, by losing its
                            // stored flag, gaining it, or going back to NONE.
                            changed = true;

                        }

                    }

                }

            }

            else if (activity.playlist != null) {

                AudioCacheService audioCache = activity.audioCacheService;

            }


            return new Boolean(changed);

        }


        @Override
        protected final void onPostExecute(Object object) {

            Boolean changed = (Boolean) object;


            // Rows are redrawn only when the pass was not cancelled and changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {

                RecyclerView.Adapter adapter;

                adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();

                }

            }

        }


        @Override
        protected final void onCancelled() {

        }

    } //class CacheSyncTask

}
