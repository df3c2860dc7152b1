/*
 * Receives Firebase data messages and routes them by content-available. A value of 1 restarts
 * MainActivity silently with the database URL, but only while ApplicationData.applicationOnPause
 * is "false". Any other value records the message UUID as pending. It then shows an in-app popup
 * through MainActivity when the app is in the foreground, or otherwise posts a system notification
 * whose tap opens MainActivity. Notification IDs come from the payload or from a static counter.
 */
package com.seldedex.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.seldedex.ApplicationData;
import com.seldedex.MainActivity;
import com.seldedex.utils.PendingMessagesUtil;

import java.util.Map;

public class BBDGcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "BBDGcmListenerService";
    /**
     * Static counter, so generated IDs start at 1 again in each new process.
     */
    private static int mNotificationId = 0;

    /**
     * Falls back to def only when the key is absent; a key present with a null value returns null.
     */
    static <T> T getOrDefault(Map<String, T> map, String key, T def) {
        T value = map.get(key);

        if (value != null || map.containsKey(key)) {
            return value;
        } else {
            return def;
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String message = data.get("message");
        String title = data.get("title");
        String messageUUID = data.get("message_uuid");
        String dbUrl = data.get("db_url");
        // parseInt throws on non-numeric text such as "yes". A missing key gives 0, which takes
        // the ordinary notification path.
        int contentAvailable = Integer.parseInt(getOrDefault(data, "content-available", "0"));
        Log.d(TAG, "message received");
        // A content-available 1 message that arrives while the app is paused, or while its state
        // is unknown, matches neither branch and is dropped.
        if (contentAvailable == 1 &&
            ApplicationData.applicationOnPause != null &&
            ApplicationData.applicationOnPause.equals("false") ) {
            sendSilentNotification(dbUrl);
        } else if (contentAvailable != 1) {
            Context appCtx = getApplicationContext();
            PendingMessagesUtil.addMessage(messageUUID, appCtx);
            // The counter is used only when the payload has no ID or sends "-1". A payload ID that
            // repeats replaces the earlier notification with that ID.
            int notificationId = Integer.parseInt(getOrDefault(data, "notification_id", "-1"));
            if (notificationId == -1) {
                notificationId = mNotificationId + 1;
                mNotificationId = notificationId;
            }
            sendNotification(message, title, messageUUID, notificationId);
        }

    }

    private void sendSilentNotification(String db_url) {
        Log.d(TAG,"Silent push");
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK is required to start an activity from a service context. SINGLE_TOP delivers
        // the intent to an existing top instance instead of creating another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("db_url", db_url);
        intent.putExtra("silent_push", true);
        startActivity(intent);
    }

    private void sendNotification(String message, String title, String message_uuid, int notification_id) {

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("message", message);
        intent.putExtra("message_uuid", message_uuid);

        if (ApplicationData.applicationOnPause != null && ApplicationData.applicationOnPause.equals("false") ) {
            Log.d(TAG,"application on pause false");
            intent.putExtra("showPopUp", true);
            startActivity(intent);
        } else {
            Log.d(TAG,"application on pause true");
            // The icon is looked up by resource name at runtime, and the result is 0 if no
            // drawable named notification exists.
            int id_icon = getResources().getIdentifier("notification", "drawable", getPackageName());
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            // Using the notification ID as the request code keeps each notification's
            // PendingIntent and extras distinct. FLAG_ONE_SHOT lets it fire only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, notification_id /* Request code */ , intent,
                    PendingIntent.FLAG_ONE_SHOT);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String NOTIFICATION_CHANNEL_ID = "pushpay_channel_id_01";
            // Channels exist only from Android O on. The vibration pattern is 0 ms delay, 1000 ms
            // on, 500 ms off, then 1000 ms on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(true);
                notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                notificationChannel.enableVibration(true);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(id_icon)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            notificationManager.notify(notification_id, notificationBuilder.build());

        }
    }
}
