/*
 * Drives the RNAudioPlayer native module through the React bridge against Robolectric's shadow
 * media player. Each test checks the values the module's callbacks return, the events it emits and
 * the player's final state. start registers a 3000 ms track with a 200 ms preparation delay at
 * URL, records each player shadow as it is created, then launches the app. call invokes a module
 * method with a callback appended and hands back what that callback received. Time passes only
 * when the main looper is idled, so preparation and completion happen only when a test idles long
 * enough.
 */
package com.seldedex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * RNAudioPlayer plays a URL, pauses, resumes, loses focus, completes, reports errors and is
 * released when the activity is destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    /**
     * Only the key under which start registers media info with the shadow player; the shadow
     * answers from that info.
     */
    private static final String URL = "http://127.0.0.1/track.mp3";
    /**
     * Last argument of every callback invocation, in order; call reads the newest entry.
     */
    private final List<Object> results = new ArrayList<>();
    /**
     * Shadows of every MediaPlayer created during the test, in creation order, so index 0 is the
     * first player and size - 1 the newest.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private ReactContext context;

    /**
     * Copies args into an array one slot longer and puts the callback in that last slot, so the
     * module receives its arguments followed by the callback. The return value is whatever was
     * added to results most recently. It is this call's answer only when the module invokes the
     * callback before invokeNativeMethod returns; with an empty list the get throws.
     */
    private Object call(String method, Object... args) {
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = (Callback) a -> results.add(a[a.length - 1]);
        context.invokeNativeMethod("RNAudioPlayer", method, all);
        return results.get(results.size() - 1);
    }

    /**
     * The media info and create listener are registered before AppHost.start, so every player the
     * module builds is covered. MediaInfo(3000, 200) gives a 3000 ms duration and a 200 ms
     * preparation delay, and the tests' idle times are chosen around these.
     */
    private void start() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new MediaInfo(3000, 200));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // Calls in a state the real player refuses fail as they do on the phone.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(shadow);
        });
        controller = AppHost.start();
        context = AppHost.reactContext(controller.get());
    }

    @Test
    public void playPauseContinueLoseFocusAndComplete() {
        start();
        // Before the 200 ms preparation delay has elapsed, the module answers with the string
        // preparing rather than a boolean.
        assertEquals("preparing", call("playFromUrl", URL));
        assertEquals("preparing", call("isPlaying"));
        // Advancing the main looper by exactly the preparation delay lets the player finish
        // preparing and start, which emits the first trackStart event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, AppHost.events(context, "trackStart").size());
        assertEquals(true, call("isPlaying"));
        assertEquals(false, call("pause"));
        assertEquals(false, call("isPlaying"));
        assertEquals(true, call("continuePlay"));
        // Resuming counts as another track start, so the event list grows to two.
        assertEquals(2, AppHost.events(context, "trackStart").size());

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Delivers a permanent focus loss through the listener the module last passed to
        // AudioManager, as the system would; the module answers by emitting lostFocus with the
        // value pause.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(Arrays.asList("pause"), AppHost.events(context, "lostFocus"));

        call("continuePlay");
        // Four seconds covers the whole 3000 ms track, so completion fires, trackEnd carries stop
        // and the first player is released into state END.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(Arrays.asList("stop"), AppHost.events(context, "trackEnd"));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(false, call("isPlaying"));
    }

    @Test
    public void playerErrorsAndStop() {
        start();
        // Setting the data source bad now throws this IOException, and the module passes the
        // exception's message back in a map through the callback.
        ShadowMediaPlayer.addException(DataSource.toDataSource("bad"), new IOException("no such file"));
        assertEquals("no such file", ((ReadableMap) call("playFromUrl", "bad")).getString("message"));

        call("stop");
        call("playFromUrl", URL);
        // Fires the newest player's error listener with what 1 and extra -1004; the module
        // forwards both unchanged in the audioError event's error map, after which isPlaying
        // answers false.
        players.get(players.size() - 1).invokeErrorListener(1, -1004);
        ReadableMap error = ((ReadableMap) AppHost.events(context, "audioError").get(0)).getMap("error");
        assertEquals(1, error.getInt("what"));
        assertEquals(-1004, error.getInt("extra"));
        assertEquals(false, call("isPlaying"));

        // stop during preparation answers true and leaves nothing playing.
        call("playFromUrl", URL);
        assertEquals(true, call("stop"));
        assertEquals(false, call("isPlaying"));

        call("playFromUrl", URL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(true, call("isPlaying"));
        call("pause");
        // Playing again while paused starts a fresh preparation instead of resuming, so isPlaying
        // is true only after another 200 ms.
        assertEquals("preparing", call("playFromUrl", URL));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(true, call("isPlaying"));
        // Destroying the activity must release the most recent player, bringing its shadow to END.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());
        assertEquals(false, call("isPlaying"));
    }
}
