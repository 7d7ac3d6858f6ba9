/*
 * A bound and started audio service that turns intent actions into AudioService playback
 * operations and fills in the subclass hooks for source type, notification id, audio focus and
 * notification actions. onStartCommand compares each intent's action with fixed strings and calls
 * the matching operation. The notification getters return those same strings, so notification
 * buttons route back through that method. Playback callbacks are empty, and onPrepared marks the
 * player Playing and refreshes the notification. Focus goes through the inherited focusHandler and
 * focusState, using one AudioFocusRequest that is built lazily and reused.
 */
package com.ixrovo.myapp;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

  protected AudioFocusRequest focusRequest = null;

  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent carries no action, so nothing runs; START_NOT_STICKY tells the system not to
    // recreate the service after killing it.
    if (intent == null) return START_NOT_STICKY;
    final String action = intent.getAction();
    // An action matching none of these strings falls through every branch and is ignored.
    if ("com.example.myapp.soundboard.action.PLAY".equals(action))
      play(intent);
    else if ("com.example.myapp.soundboard.action.PAUSE".equals(action))
      pause(true);
    else if ("com.example.myapp.soundboard.action.SKIP".equals(action))
      skip();
    else if ("com.example.myapp.soundboard.action.STOP".equals(action))
      stop();
    else if ("com.example.myapp.soundboard.action.REWIND".equals(action))
      rewind();
    else if ("com.example.myapp.soundboard.action.URL".equals(action))
      playUrl(intent);
    else if ("com.example.myapp.soundboard.action.PAUSE_IF_PLAYING".equals(action))
      pauseIfPlaying();
    else if ("com.example.myapp.soundboard.action.PLAY_IF_PAUSED".equals(action))
      playIfPaused(intent);
    return START_NOT_STICKY;
  }

  @Override
  protected final void onPlaybackStart() {
  }

  @Override
  protected final void onPlaybackResume() {
  }

  @Override
  protected final void onPlaybackPause() {
  }

  @Override
  protected final void onPlaybackEnd() {
  }

  @Override
  protected final void onPlaybackProgress(String itemIdentifier, long playbackPosition) {
  }

  @Override
  protected final void onTitleChanged(String title) {
  }

  @Override
  final int getSourceType() {
    return 1;
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    setPlayerState(AudioService.PlayerState.Playing);
    // The label is the now-playing text followed by the localized playing string in parentheses,
    // for example "Track (Playing)".
    updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
    refreshNotification();
  }

  @Override
  final int getNotificationId() {
    return 2;
  }

  @Override
  final void requestFocus() {
    // From API 26 focus goes through an AudioFocusRequest; older versions pass the music stream
    // type directly. The state changes only when the request succeeds.
    if (Build.VERSION.SDK_INT >= 26) {
      // Skipping when already Focused avoids a repeated request; a null focusHandler or a refused
      // request leaves focusState unchanged.
      if (focusState != FocusState.Focused && focusHandler != null)
        if (focusHandler.requestAudioFocus(getAudioFocusRequest())) focusState = FocusState.Focused;
    } else if (focusState != FocusState.Focused && focusHandler != null)
      if (focusHandler.requestAudioFocus(AudioManager.STREAM_MUSIC)) focusState = FocusState.Focused;
  }

  @Override
  final void releaseFocus() {
    if (Build.VERSION.SDK_INT >= 26) {
      // On API 26+ the same cached request object that obtained focus is passed back when
      // abandoning it.
      if (focusState == FocusState.Focused && focusHandler != null)
        if (focusHandler.abandonAudioFocus(getAudioFocusRequest())) focusState = FocusState.NoFocus;
    } else if (focusState == FocusState.Focused && focusHandler != null)
      if (focusHandler.abandonAudioFocus()) focusState = FocusState.NoFocus;
  }

  @Override
  final AudioFocusRequest getAudioFocusRequest() {
    // Built once so request and abandon share one object; the listener is captured at build time,
    // so a focusHandler assigned later is not seen by this request. Delayed gain lets a request
    // succeed later through the listener, and pausing when ducked leaves ducking to the listener
    // instead of the system.
    if (focusRequest == null)
      focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
              .setAudioAttributes(getAudioAttributes())
              .setAcceptsDelayedFocusGain(true)
              .setWillPauseWhenDucked(true)
              .setOnAudioFocusChangeListener(focusHandler)
              .build();
    return focusRequest;
  }

  @Override
  final void play(Intent intent) {
    // Both checks guard the seek: with a null controller or one lacking SEEK_TO, super.play runs
    // without rewinding.
    if (playerState == PlayerState.Playing && controller != null)
      if (controller.supportsCommand(PlayerController.Command.SEEK_TO))
        controller.seekTo(0);// Restart from the beginning when already playing
    super.play(intent);
  }

  //Notification
  @Override
  public final String getPlayAction() {
    // This has to match the PLAY string compared in onStartCommand, or the notification's play
    // button does nothing; the same holds for the other action getters.
    return "com.example.myapp.soundboard.action.PLAY";
  }

  @Override
  public final String getPauseAction() {
    return "com.example.myapp.soundboard.action.PAUSE";
  }

  @Override
  public final String getStopAction() {
    return "com.example.myapp.soundboard.action.STOP";
  }

  @Override
  public final String getSkipAction() {
    return "com.example.myapp.soundboard.action.SKIP";
  }

  @Override
  public final String getRewindAction() {
    return "com.example.myapp.soundboard.action.REWIND";
  }
}
