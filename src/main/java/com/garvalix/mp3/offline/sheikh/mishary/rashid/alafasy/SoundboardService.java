/*
 * Plays soundboard clips as a service built on AudioService, taking commands as intent actions in
 * onStartCommand and sending each to a playback method of the base class. The noisy-output
 * receiver is registered in onCreate and removed in onDestroy, and when it fires it sends itself a
 * PAUSE command through onStartCommand. Audio focus is tracked in audioFocusState and changes only
 * when the helper reports success. One cached focus request is shared by the request and abandon
 * paths. Once the player is prepared, the state becomes Playing, the notification is updated and
 * playback starts.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Built lazily by buildFocusRequest and reused, so requestFocus and abandonFocus on API 26+
     * pass the helper the same request object.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    // Pauses playback when the audio output is about to become noisy (e.g. headphones unplugged).
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.media.AUDIO_BECOMING_NOISY")) {
                // The command goes straight to this service's onStartCommand rather than through
                // startService, so it runs at once on the receiver's thread and lands in the PAUSE
                // branch, which calls pause(true).
                Intent pauseIntent = new Intent("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    /**
     * The buffering, release, reset, title and track hooks are left empty, so the soundboard does
     * nothing on these base-class callbacks.
     */
    @Override
    protected final void onBufferingEnd() {
    }

    @Override
    protected final void onBufferingStart() {
    }

    @Override
    protected final void onPlayerRelease() {
    }

    @Override
    protected final void onPlayerReset() {
    }

    @Override
    protected final void onTitleChanged(String title) {
    }

    @Override
    protected final void onTrackChanged(String uri, long duration) {
    }

    @Override
    final void play(Intent intent) {
        // Pressing play while a clip is already playing first seeks back to 0 when the player
        // allows it, so the clip restarts instead of carrying on.
        if (playbackState == PlaybackState.Playing && mediaPlayer != null && mediaPlayer.canPerform(StatefulMediaPlayer.Operation.SEEK_TO)) {
            mediaPlayer.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    final int getForegroundId() {
        // Kept apart from the value 1 returned by getNotificationId.
        return 2;
    }

    /**
     * These action strings match the ones onStartCommand compares against, so a PLAY, PAUSE,
     * REWIND, SKIP or STOP intent built from them reaches the matching handler.
     */
    @Override
    public final String getPauseAction() {
        return "com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.soundboard.action.PAUSE";
    }

    @Override
    public final String getPlayAction() {
        return "com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.soundboard.action.PLAY";
    }

    @Override
    public final String getRewindAction() {
        return "com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.soundboard.action.REWIND";
    }

    @Override
    public final String getSkipAction() {
        return "com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.soundboard.action.SKIP";
    }

    @Override
    public final String getStopAction() {
        return "com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.soundboard.action.STOP";
    }

    @Override
    final AudioFocusRequest buildFocusRequest() {
        // Once built, the request is never rebuilt, so the attributes from buildAudioAttributes
        // and the listener in audioFocusHelper at first use stay fixed.
        if (audioFocusRequest == null) {
            // Because it will pause when ducked, the
            // system does not lower the volume itself. The listener is told instead.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(buildAudioAttributes()).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(audioFocusHelper).build();
        }
        return audioFocusRequest;
    }

    @Override
    final void abandonFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // If the helper reports failure, the state stays FOCUSED, so a later call tries again.
            // Without a helper, nothing changes.
            if (audioFocusState == FocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocus(buildFocusRequest())) {
                audioFocusState = FocusState.NO_FOCUS;
            }
        } else if (audioFocusState == FocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonLegacyFocus()) {
            audioFocusState = FocusState.NO_FOCUS;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // The receiver is registered on the application context, so onDestroy must unregister
            // it from that same context. Any failure is swallowed and the service runs without
            // noisy-output pausing.
            getApplicationContext().registerReceiver(this.noisyReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering a receiver that was never registered throws; that exception is ignored
            // here.
            getApplicationContext().unregisterReceiver(this.noisyReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        // The title is followed by the localized playing text in parentheses, e.g. a title "Clip"
        // gives "Clip (" + that string + ")".
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as with a restart, falls through with no action taken.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // A killed service is not recreated until a new start intent
        // arrives. Unknown or missing actions are ignored.
        return START_NOT_STICKY;
    }

    @Override
    final void requestFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A request is skipped while already FOCUSED. Both API paths ask for transient focus
            // that allows ducking.
            if (audioFocusState != FocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestFocus(buildFocusRequest())) {
                audioFocusState = FocusState.FOCUSED;
            }
        } else if (audioFocusState != FocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestLegacyFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
            audioFocusState = FocusState.FOCUSED;
        }
    }

    @Override
    final int getNotificationId() {
        // Kept apart from the value 2 returned by getForegroundId.
        return 1;
    }
}
