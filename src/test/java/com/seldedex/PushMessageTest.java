/*
 * Feeds data messages to BBDGcmListenerService and checks what follows, depending on whether
 * MainActivity is in front. When paused, notifications are posted with their channel and content
 * intents; in front, MainActivity is started with showPopUp, and a silent content-available
 * message becomes a silent_push event. It also checks the intents MainActivity turns into
 * gcm_message_received events, the push token resolved through GcmRegistration and the
 * launchNotification constant taken from the launching intent. receive builds and delivers each
 * message, and pending reads the pending list held by ReceivedMessages.
 */
package com.seldedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.seldedex.gcm.BBDGcmListenerService;
import com.seldedex.gcm.BBDGcmModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;
import java.util.TreeSet;

/** Push messages received, the intents they open, the push token and launch notification. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    /**
     * Shadow of the shared application, which records activities started from outside an activity.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    /**
     * keysAndValues alternate key and value; an odd count would overrun at i + 1.
     */
    private static void receive(String... keysAndValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("app@gcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            builder.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.buildService(BBDGcmListenerService.class).create().get().onMessageReceived(builder.build());
    }

    /**
     * Asks ReceivedMessages to send its pending list and returns the latest fetch_pending_messages
     * event as text, or null if none has ever been sent.
     */
    private static String pending(ReactContext context) {
        context.invokeNativeMethod("ReceivedMessages", "checkForPending");
        List<Object> events = AppHost.events(context, "fetch_pending_messages");
        return events.isEmpty() ? null : events.get(events.size() - 1).toString();
    }

    @Test
    public void messageBehindPostsNotifications() {
        ActivityController<MainActivity> controller = AppHost.start().pause();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // A notification_id of 42 becomes the posted notification's id; the other two messages get
        // ids the app chooses.
        receive("message", "Service at 10", "title", "Sunday", "message_uuid", "u1", "notification_id", "42");
        receive("message", "Doors open", "title", "News", "message_uuid", "u2");
        receive("message", "Bring a friend", "title", "News", "message_uuid", "u3");

        assertEquals("{pending_messages=u1,u2,u3}", pending(AppHost.reactContext(controller.get())));
        Notification first = shadowOf(manager).getNotification(42);
        assertEquals("Sunday", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Service at 10", first.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Messages", manager.getNotificationChannel(first.getChannelId()).getName());
        Intent opens = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("Service at 10", opens.getStringExtra("message"));
        assertEquals("u1", opens.getStringExtra("message_uuid"));
        // The ids of the two messages without a notification_id, with 42 removed. They must be
        // consecutive, and the earlier message holds the lower id, so ids 5 and 6 would pass with
        // Doors open at 5.
        TreeSet<Integer> counted = new TreeSet<>();
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            counted.add(posted.getId());
        }
        counted.remove(42);
        assertEquals(counted.first() + 1, (int) counted.last());
        assertEquals("Doors open", shadowOf(manager).getNotification(counted.first()).extras.getString(Notification.EXTRA_TEXT));
        // Exactly three notifications, one per message, and no activity was started while paused.
        assertEquals(3, manager.getActiveNotifications().length);
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void messagesInFrontOpenMainActivityAndSilentPushBehindIsIgnored() {
        ActivityController<MainActivity> controller = AppHost.start();
        ReactContext context = AppHost.reactContext(controller.get());

        receive("message", "Doors open", "title", "News", "message_uuid", "u2");
        // In front, a message starts MainActivity with showPopUp set; delivering that intent emits
        // gcm_message_received with background false.
        Intent popUp = app.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), popUp.getComponent().getClassName());
        assertTrue(popUp.getBooleanExtra("showPopUp", false));
        controller.newIntent(popUp);
        receive("content-available", "1", "db_url", "http://127.0.0.1/db.sqlite");
        Intent silent = app.getNextStartedActivity();
        assertEquals("http://127.0.0.1/db.sqlite", silent.getStringExtra("db_url"));
        controller.newIntent(silent);
        // A message intent without showPopUp, like a notification tap, is reported with background
        // true.
        controller.newIntent(new Intent(controller.get(), MainActivity.class)
                .putExtra("message", "Tapped").putExtra("message_uuid", "u5"));
        // This second db_url intent adds no silent_push event: only the one from the received
        // silent push is expected.
        controller.newIntent(new Intent(controller.get(), MainActivity.class).putExtra("db_url", "x"));

        assertEquals("[{message=Doors open, message_uuid=u2, background=false}, "
                + "{message=Tapped, message_uuid=u5, background=true}]",
                AppHost.events(context, "gcm_message_received").toString());
        assertEquals("[{db_url=http://127.0.0.1/db.sqlite}]", AppHost.events(context, "silent_push").toString());

        controller.pause();
        // A silent push behind the app starts nothing, adds nothing to the pending list and posts
        // no notification.
        receive("content-available", "1", "db_url", "http://127.0.0.1/db.sqlite");
        assertNull(app.getNextStartedActivity());
        assertEquals("{pending_messages=u2}", pending(context));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, manager.getActiveNotifications().length);
    }

    @Test
    public void tokenAndLaunchNotification() {
        ReactContext context = AppHost.reactContext(AppHost.start().get());
        Object[] resolved = new Object[1];
        // PromiseImpl takes the resolve and reject callbacks; resolve keeps its first argument.
        context.invokeNativeMethod("GcmRegistration", "getGcmToken",
                new PromiseImpl(args -> resolved[0] = args[0], args -> { }));
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token comes back wrapped in a map under push_token.
        assertEquals("{push_token=" + token + "}", resolved[0].toString());
        assertNull(context.getNativeModule(BBDGcmModule.class).getConstants().get("launchNotification"));

        // Launching from an intent with message_uuid set, as a tapped notification would, makes
        // that uuid the launchNotification constant.
        Intent tapped = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("message_uuid", "u7");
        MainActivity launched = AppHost.start(tapped).get();
        assertEquals("u7", AppHost.reactContext(launched).getNativeModule(BBDGcmModule.class)
                .getConstants().get("launchNotification"));
    }
}
