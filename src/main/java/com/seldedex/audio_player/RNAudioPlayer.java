/*
 * Plays one streamed audio URL at a time for React Native through a single MediaPlayer and reports
 * progress to JavaScript as device events (trackStart, trackEnd, lostFocus, audioError).
 * playFromUrl creates or resets the player and starts asynchronous preparation, then onPrepared
 * starts playback and marks it prepared. Completion, a player error or host destruction release
 * the player through stopPlayer, which nulls the field so the next playFromUrl builds a fresh one.
 * Audio focus is requested when a player is created and in continuePlay, and abandoned on pause,
 * stop and permanent focus loss. Each JS method answers through a callback as (error, result).
 */
package com.seldedex.audio_player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class RNAudioPlayer extends ReactContextBaseJavaModule implements LifecycleEventListener, AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    static final String LOG_TAG = "AudioPlayer";
    public static final String EVENT_PROP_TRACK_START = "trackStart";
    public static final String EVENT_PROP_TRACK_END = "trackEnd";
    public static final String EVENT_PROP_LOST_FOCUS = "lostFocus";
    public static final String EVENT_PROP_AUDIO_ERROR = "audioError";
    public static final String EVENT_PROP_ERROR = "error";
    public static final String EVENT_PROP_WHAT = "what";
    public static final String EVENT_PROP_EXTRA = "extra";

    private static final int MAX_VOLUME = 100;


    MediaPlayer mediaPlayer = null;
    AudioManager mAudioManager = null;
    ReactContext mReactContext = null;
    /**
     * False from each playFromUrl until onPrepared fires for the current player; meanwhile
     * isPlaying answers "preparing" instead of a boolean.
     */
    Boolean isPrepared = false;

    public RNAudioPlayer(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        // Registered so that onHostDestroy can release the player when the host goes away.
        mReactContext.addLifecycleEventListener(this);
        mAudioManager = (AudioManager) mReactContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public String getName() {
        return "RNAudioPlayer";
    }

    @Override
    public void onHostResume() {

    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {
        stopPlayer();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        String name = "";
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN: {
                name = "AUDIOFOCUS_GAIN";
                if (mediaPlayer != null) {
                    // Regaining focus after a transient loss resumes a paused player, which also
                    // emits trackStart, and restores full volume in case it was ducked.
                    if (!mediaPlayer.isPlaying())
                        startPlayer();
                    mediaPlayer.setVolume(1.0f, 1.0f);
                }
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS: {
                name = "AUDIOFOCUS_LOSS";
                if (mediaPlayer != null) {
                    // Permanent loss tells JavaScript before pausing. Focus is then abandoned, so
                    // playback comes back only through continuePlay, which requests focus again.
                    mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit(EVENT_PROP_LOST_FOCUS, "pause");
                    mediaPlayer.pause();
                    abandonFocus();
                }
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                name = "AUDIOFOCUS_LOSS_TRANSIENT";
                if (mediaPlayer != null) {
                    // Transient loss pauses without an event and keeps the focus listener, so the
                    // later AUDIOFOCUS_GAIN resumes playback.
                    mediaPlayer.pause();
                }
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                name = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                if (mediaPlayer != null) {
                    // Duck to a logarithmically scaled half volume
                    final float volume = (float) (1 - (Math.log(MAX_VOLUME - 50) / Math.log(MAX_VOLUME)));
                    if (mediaPlayer.isPlaying())
                        mediaPlayer.setVolume(volume, volume);
                }
                break;
            }
        }

        Log.d(LOG_TAG, "onAudioFocusChange: " + name);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Callbacks from a player that has already been released fail this identity check and are
        // ignored.
        if (mp == mediaPlayer) {
            stopPlayer();
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(EVENT_PROP_TRACK_END, "stop");
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Sends {error: {what, extra}} to JavaScript, then releases the player. Returning true
        // marks the error as handled, so MediaPlayer does not go on to call onCompletion and no
        // trackEnd follows.
        if (mp == mediaPlayer) {
            WritableMap error = Arguments.createMap();
            error.putInt(EVENT_PROP_WHAT, what);
            error.putInt(EVENT_PROP_EXTRA, extra);

            WritableMap payload = Arguments.createMap();
            payload.putMap(EVENT_PROP_ERROR, error);
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(EVENT_PROP_AUDIO_ERROR, payload);
            stopPlayer();
            return true;
        }

        return false;
    }

    public void onPrepared(MediaPlayer player) {
        if (player == mediaPlayer) {
            // Playback starts as soon as preparation ends; there is no separate play call after
            // playFromUrl.
            startPlayer();
            isPrepared = true;
        }
    }

    @ReactMethod
    public void playFromUrl(String url, Callback callbacks) {
        try {
            // Focus is requested only when a new player is created; a reused player keeps the
            // focus it already holds. A reused player is reset whatever its state (playing,
            // paused, prepared or preparing), as only an idle player takes a new data source.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                requestFocus();
            } else {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(url);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.prepareAsync();
            // The callback fires right after preparation is queued, with "preparing" as its
            // result; success here means only that the source was accepted, and later failures
            // arrive as audioError events.
            callbacks.invoke(null, "preparing");
            isPrepared = false;
        } catch (Exception error) {
            error.printStackTrace();
            // Failures here, for example a malformed URL, go to the callback as {message} instead
            // of becoming events.
            callbacks.invoke(makeErrorPayload(error));
            isPrepared = false;
        }
    }

    @ReactMethod
    public void stop(Callback callbacks) {
        try {
            stopPlayer();
            callbacks.invoke(null, true);
        } catch (Exception error) {
            error.printStackTrace();
            callbacks.invoke(makeErrorPayload(error));
        }
    }

    @ReactMethod
    public void pause(Callback callbacks) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
                abandonFocus();
            }
            // The result false means "not playing", and it is sent even when no player exists.
            callbacks.invoke(null, false);
        } catch (Exception error) {
            error.printStackTrace();
            callbacks.invoke(makeErrorPayload(error));
        }
    }

    @ReactMethod
    public void continuePlay(Callback callbacks) {
        try {
            if (mediaPlayer != null) {
                requestFocus();
                // Reports true even when there is no player to resume.
                startPlayer();
            }
            callbacks.invoke(null, true);
        } catch (Exception error) {
            error.printStackTrace();
            callbacks.invoke(makeErrorPayload(error));
        }
    }

    @ReactMethod
    public void isPlaying(Callback callbacks) {
        // The callback gets "preparing" while awaiting onPrepared, otherwise a boolean. It is
        // false when there is no player or when the player is in a state where isPlaying throws
        // IllegalStateException, which is swallowed here.
        boolean isPlaying = false;
        String extras = null;
        try {
            if (mediaPlayer != null) {
                if (!isPrepared)
                    extras = "preparing";
                else
                    isPlaying = mediaPlayer.isPlaying();
            }
        } catch (IllegalStateException ex) {

        }
        if (extras != null) {
            callbacks.invoke(null, extras);
        } else {
            callbacks.invoke(null, isPlaying);
        }
    }


    private WritableMap makeErrorPayload(Exception error) {
        WritableMap payload = Arguments.createMap();
        payload.putString("message", error.getMessage());
        return payload;
    }

    private void startPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(EVENT_PROP_TRACK_START, "start");
        }
    }

    /**
     * Clears the field and isPrepared together, so later listener callbacks from this instance are
     * ignored and the next playFromUrl requests focus again.
     */
    private void stopPlayer() {
        if (mediaPlayer != null) {
            abandonFocus();
            mediaPlayer.reset();
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            isPrepared = false;
        }
    }

    /**
     * Asks for long-lived focus on the music stream and returns true only when the request is
     * granted.
     */
    private boolean requestFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
    }

    private boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                mAudioManager.abandonAudioFocus(this);
    }
}
