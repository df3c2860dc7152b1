/*
 * Checks the Events module's state string and the resume, pause and destroy events as the activity
 * moves through its lifecycle. It also checks the ReceivedMessages pending list: push messages
 * received while paused are gathered, sent on resume and on each check, and cleared by
 * resetPending.
 */
package com.seldedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReactContext;
import com.google.firebase.messaging.RemoteMessage;
import com.seldedex.gcm.BBDGcmListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Events state and lifecycle events, ReceivedMessages pending messages. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleEventsTest {
    @Test
    public void stateFollowsTheActivity() {
        ActivityController<MainActivity> controller = AppHost.start();
        ReactContext context = AppHost.reactContext(controller.get());
        // The state is read synchronously through the bridge as the return value of the call.
        assertEquals("active", context.invokeNativeMethod("Events", "getState"));

        controller.pause();
        assertEquals("background", context.invokeNativeMethod("Events", "getState"));
        controller.resume();

        assertEquals("[active, active]", AppHost.events(context, "resume").toString());
        assertEquals("[background]", AppHost.events(context, "pause").toString());

        // Destroying the activity sets the state to destroyed and emits exactly one destroy event.
        controller.pause().stop().destroy();
        assertEquals("destroyed", context.invokeNativeMethod("Events", "getState"));
        assertEquals("[destroyed]", AppHost.events(context, "destroy").toString());
    }

    @Test
    public void pendingMessagesSentOnResumeAndCheckUntilReset() {
        // Paused first, so the messages arrive behind the app and are kept as pending.
        ActivityController<MainActivity> controller = AppHost.start().pause();
        ReactContext context = AppHost.reactContext(controller.get());
        for (String uuid : new String[] {"a", "b"}) {
            // Each message goes through a freshly created listener service, as one delivered by
            // the messaging system would.
            Robolectric.buildService(BBDGcmListenerService.class).create().get().onMessageReceived(
                    new RemoteMessage.Builder("app@gcm.googleapis.com").addData("message", "Hello " + uuid)
                            .addData("title", "News").addData("message_uuid", uuid).build());
        }

        controller.resume();
        context.invokeNativeMethod("ReceivedMessages", "checkForPending");
        // Reset while no activity is attached.
        controller.pause().stop().destroy();
        context.invokeNativeMethod("ReceivedMessages", "resetPending");

        // Two identical events, one sent on resume and one by checkForPending, each listing the
        // uuids in arrival order.
        assertEquals("[{pending_messages=a,b}, {pending_messages=a,b}]",
                AppHost.events(context, "fetch_pending_messages").toString());
        // A fresh launch after resetPending sends nothing, so the reset took effect even though no
        // activity was attached.
        assertTrue(AppHost.events(AppHost.reactContext(AppHost.start().get()), "fetch_pending_messages").isEmpty());
    }
}
