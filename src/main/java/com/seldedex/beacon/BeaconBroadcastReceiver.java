/*
 * Starts beacon monitoring when a broadcast arrives, on API 18 and up. It configures the
 * application's shared BeaconManager and binds one static InternalBeaconConsumer, unless some
 * consumer is already bound. When the beacon service connects, the consumer installs a monitor
 * notifier. It then fetches the beacon list from BeaconApi on a pool thread and starts monitoring
 * one Region per entry. Entering a region fetches that region's messages and posts one
 * notification per message; tapping it launches the app's launcher activity with the message uuid
 * and title as extras. Static helpers read and delete a beacons.json file in the app's data
 * directory.
 */
package com.seldedex.beacon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.RemoteException;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

public class BeaconBroadcastReceiver extends BroadcastReceiver {

    /**
     * Shared across receiver instances: it is created once by the first onReceive that gets past
     * the API and bound-consumer checks, then reused by later binds. getConsumer returns null
     * until that happens.
     */
    private static BeaconConsumer consumer = null;

    public static BeaconConsumer getConsumer() {
        return consumer;
    }

    /**
     * Builds the same /data/data/<package>/beacons.json path that readBeaconInfo uses. The boolean
     * from delete is ignored, so a missing file passes silently.
     */
    public static void deleteBeaconInfo(Context context) {
        File file = new File("/data/data/" + context.getApplicationContext().getPackageName() + "/beacons.json");
        file.delete();
    }

    /**
     * Returns the whole file as one string in the platform default charset, or null when opening
     * or reading throws, for example when the file does not exist. The buffer is sized from
     * available() and filled by a single read.
     */
    public static String readBeaconInfo(Context context) {
        String json = null;
        try {
            File file = new File("/data/data/" + context.getApplicationContext().getPackageName() + "/beacons.json");
            FileInputStream fis = new FileInputStream(file);

            int size = fis.available();

            byte[] buffer = new byte[size];

            fis.read(buffer);

            fis.close();

            json = new String(buffer);

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }


    /**
     * Adapts the stored context to the BeaconConsumer interface so the library can bind its
     * service and report the connection. Because it is a non-static inner class, each instance
     * also holds the receiver instance that created it.
     */
    private class InternalBeaconConsumer implements BeaconConsumer {

        /**
         * Pre-incremented before each notify, so the first notification gets id 1, the next 2, and
         * so on. Distinct ids keep earlier notifications from being replaced. The counter lives as
         * long as the static consumer.
         */
        private int notificationId = 0;
        private Context context = null;

        /**
         * Creates a new BeaconConsumer for the android-beacon-library to use with the provided context.  The provided context MUST
         * not be destroyed and changed out for a new one! If you need to do that, you should create a
         * new BeaconConsumer.
         *
         * @param context The context to operate with for this BeaconManager
         */
        public InternalBeaconConsumer(Context context) {
            this.context = context;
        }

        /**
         * Runs after manager.bind once the beacon service is ready. The notifier is set before
         * monitoring starts, so no region event is delivered without a handler.
         */
        @Override
        public void onBeaconServiceConnect() {
            Log.d(TAG, "onBeaconServiceConnect");

            BeaconManager manager = BeaconManager.getInstanceForApplication(context);
            manager.setMonitorNotifier(new MonitorNotifier() {
                @Override
                public void didEnterRegion(final Region region) {
                    Log.d(TAG, "Entered region: " + region);

                    // The region's unique id is the "uuid" value from the monitoring list below,
                    // which links each region to its own message list.
                    String apiResponse = BeaconApi.getBeaconInfo(region.getUniqueId());
                    Log.d(TAG, "API Response: " + apiResponse);
                    // The response must be a top-level JSON array; each element needs string
                    // "title" and "uuid" fields, or the parse or get call throws inside the
                    // callback.
                    JsonArray messages = new JsonParser().parse(apiResponse).getAsJsonArray();

                    for (int i = 0; i < messages.size(); i++) {
                        JsonObject data = messages.get(i).getAsJsonObject();
                        String message = data.get("title").getAsString();
                        String uuid = data.get("uuid").getAsString();
                        JsonObject result = new JsonObject();
                        result.addProperty("title", message);
                        result.addProperty("message_uuid", uuid);

                        Log.d(TAG, "Not in Foreground");

                        // The icon is resolved at runtime from a drawable named "appicon" in the
                        // app's package; the content title is the app's label resource.
                        int smallIconResId = context.getResources().getIdentifier("appicon", "drawable", context.getPackageName());
                        int labelResId = context.getApplicationInfo().labelRes;

                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                                .setAutoCancel(true)
                                .setDefaults(Notification.DEFAULT_ALL)
                                .setTicker(message)
                                .setContentTitle(context.getString(labelResId))
                                .setContentText(message)
                                .setSmallIcon(smallIconResId)
                                .setContentIntent(this.buildPendingIntentForMessage(uuid, message));

                        NotificationManager    notificationManager =
                                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                        notificationManager.notify(++notificationId, notificationBuilder.build());
                    }
                }

                private PendingIntent buildPendingIntentForMessage(String uuid, String message) {
                    Intent intentToLaunchActivity = new Intent();
                    // Uses the class of the package's launch intent, so a tap opens the same
                    // activity the launcher would.
                    String className = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName();
                    intentToLaunchActivity.setClassName(context, className);
                    intentToLaunchActivity.setPackage(context.getPackageName());
                    intentToLaunchActivity.putExtra("message_uuid", uuid);
                    intentToLaunchActivity.putExtra("message", message);
                    intentToLaunchActivity.addCategory(Intent.CATEGORY_LAUNCHER);
                    // NEW_TASK is needed to start an activity from a non-activity context;
                    // SINGLE_TOP lets an instance already on top receive the intent instead of a
                    // new one being created.
                    intentToLaunchActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                    // A request code of the message's own, so each notification opens its message.
                    return PendingIntent.getActivity(
                            context,
                            uuid.hashCode(),
                            intentToLaunchActivity,
                            PendingIntent.FLAG_ONE_SHOT);
                }

                @Override
                public void didExitRegion(Region region) {
                    Log.d(TAG, "Exited region: " + region);
                }

                // Ranging runs only while a region is inside: INSIDE starts it and OUTSIDE stops
                // it. A RemoteException is only logged, and monitoring continues.
                @Override
                public void didDetermineStateForRegion(int state, Region region) {
                    Log.d(TAG, "didDetermineStateForRegion: " + region);
                    if (state == MonitorNotifier.INSIDE) {
                        try {
                            Log.d(TAG, "Beginning to auto range region: " + region);
                            manager.startRangingBeaconsInRegion(region);
                        } catch (RemoteException e) {
                            Log.e(TAG, "Cannot turn on ranging for region during didDetermineState: " + region.getUniqueId(), e);
                        }
                    } else if (state == MonitorNotifier.OUTSIDE) {
                        try {
                            manager.stopRangingBeaconsInRegion(region);
                        } catch (RemoteException e) {
                            Log.e(TAG, "Cannot turn off ranging for region during didDetermineState: " + region.getUniqueId(), e);
                        }
                    } else {
                        Log.d(TAG, "Unknown region state: " + state + " for region: " + region.getUniqueId());
                    }
                }
            });
            // The beacon list is fetched off the main thread, which this callback runs on.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    JsonArray beaconInfo;
                    try {
                        // The response must be an object with a "beacons" array. Per entry, "uuid"
                        // becomes the region's unique id and "device_uuid" its first identifier;
                        // "major" and "minor" are optional.
                        String apiResponse = BeaconApi.getBeaconsForMonitoring();
                        beaconInfo = new JsonParser().parse(apiResponse).getAsJsonObject().get("beacons").getAsJsonArray();

                        Log.d(TAG, "Begin reading beacon info");
                        Log.d(TAG, "Beacon info JSON: " + beaconInfo.toString());

                        for (int i = 0; i < beaconInfo.size(); i++) {
                            JsonObject beacon = beaconInfo.get(i).getAsJsonObject();
                            String s_uuid = beacon.get("uuid").getAsString();
                            String s_major;
                            String s_minor;
                            if (beacon.has("major")) {
                                s_major = beacon.get("major").getAsString();
                            } else {
                                s_major = null;
                            }
                            if (beacon.has("minor")) {
                                s_minor = beacon.get("minor").getAsString();
                            } else {
                                s_minor = null;
                            }
                            // Absent major or minor become null identifiers, which match any
                            // value. For example {"uuid":"r1","device_uuid":<id>,"major":"5"}
                            // gives Region("r1", id, 5, null), which matches every minor under
                            // that major.
                            Identifier iUUID = Identifier.parse(beacon.get("device_uuid").getAsString());

                            Identifier major;
                            if (s_major != null) {
                                major = Identifier.parse(s_major);
                            } else {
                                major = null;
                            }
                            Identifier minor;
                            if (s_minor != null) {
                                minor = Identifier.parse(s_minor);
                            } else {
                                minor = null;
                            }
                            manager.startMonitoringBeaconsInRegion(new Region(s_uuid, iUUID, major, minor));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * onReceive constructs this consumer with the application context, so the library sees
         * that context here.
         */
        @Override
        public Context getApplicationContext() {
            return this.context;
        }

        /**
         * Unbinding goes through the application context, the same one bindService uses, so both
         * calls act on one binding.
         */
        @Override
        public void unbindService(ServiceConnection connection) {
            Log.d(TAG, "UNBIND Broadcast Service ");
            this.context.getApplicationContext().unbindService(connection);
        }

        /**
         * Binds through the application context, so the binding is not tied to a receiver's
         * short-lived context.
         */
        @Override
        public boolean bindService(Intent intent, ServiceConnection connection, int i) {
            Log.d(TAG, "BIND Broadcast Service ");
            return this.context.getApplicationContext().bindService(intent, connection, i);
        }
    }

    private static final String TAG = "BeaconBroadcastReceiver";

    /**
     * Any action triggers setup; the intent's action is only logged.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "GOT ON RECEIVE W/ INTENT " + intent.getAction());

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Log.d(TAG, "Not starting up beacon service because we do not have API version 18 (Android 4.3). We have " + Build.VERSION.SDK_INT);
            return;
        }
        // Permit network calls on the calling thread for the beacon API requests
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        BeaconManager manager = BeaconManager.getInstanceForApplication(context.getApplicationContext());
        // Repeated broadcasts while a consumer is bound return here, so the setup below runs again
        // only after all consumers have been unbound. That setup includes adding another parser to
        // the list.
        if (manager.isAnyConsumerBound()) {
            Log.d(TAG, "Already started. Ignoring intent.");
            return;
        } else {
            Log.d(TAG, "Should start");
        }

        // Values are milliseconds: the foreground cycle is a 1.2 s scan followed by a 2.3 s pause.
        // The background cycle is a 10 s scan followed by a 60 s pause. Background mode is
        // switched on so the background cycle applies.
        manager.setForegroundScanPeriod(1200);
        manager.setForegroundBetweenScanPeriod(2300);
        manager.setBackgroundScanPeriod(10000);
        manager.setBackgroundBetweenScanPeriod(60000);
        manager.setBackgroundMode(true);

        // Matches advertisements whose bytes 2–3 are 0x0215. It reads a 16-byte identifier from
        // bytes 4–19, two 2-byte identifiers from bytes 20–21 and 22–23, and the power from byte
        // 24. These are the three identifiers each Region is built from.
        manager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

        Log.d(TAG, "Manger is: " + manager);

        if (consumer == null) {
            Log.d(TAG, "Creating new internal beacon consumer");
            consumer = new InternalBeaconConsumer(context.getApplicationContext());
        } else {
            Log.d(TAG, "Internal beacon consumer already created");
        }

        Log.d(TAG, "Binding");

        // The library calls onBeaconServiceConnect on the consumer once its service is connected.
        manager.bind(consumer);
    }
}
