package com.seldedex.beacon;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

/**
 * Module that binds to the beacon service, monitors regions, and passes enter, exit and state
 * events to JS callbacks or, when the app is not in the foreground, to notifications.
 */
public class Beacon extends ReactContextBaseJavaModule implements Application.ActivityLifecycleCallbacks, BeaconConsumer {

    private static final String TAG = "BBDAndroidBeacon";
    private Activity mActivity = null;
    private Map<String, List<Callback>> callbacks = new HashMap<String, List<Callback>>();
    private BeaconManager iBeaconManager;

    public Beacon(ReactApplicationContext reactContext, Activity activity) {
        super(reactContext);

        this.mActivity = activity;

        //Register for application events
        Application app = (Application) reactContext.getApplicationContext();
        // Lifecycle events from every activity in the app drive binding and background mode here.
        app.registerActivityLifecycleCallbacks(this);

        // Setup the beacon manager to bind the Android Service for listening for beacons on a background thread
        this.iBeaconManager = BeaconManager.getInstanceForApplication(reactContext.getApplicationContext());
        // Scan settings and parser must be set before bind so the service starts with them.
        resetBeaconManager();
        this.iBeaconManager.bind(this);
        this.iBeaconManager.setBackgroundMode(false);
    }

    /**
     * @return The module name exposed to JS
     */
    @Override
    public String getName() {
        return "Beacon";
    }

    /**
     * Configures scan periods and the iBeacon parser, unbinding any broadcast consumer first.
     */
    private void resetBeaconManager() {
        //If we were bound before, then clear the callback
        final BeaconConsumer broadcastConsumer = BeaconBroadcastReceiver.getConsumer();
        if (broadcastConsumer != null) {
            this.iBeaconManager.unbind(broadcastConsumer);
        }


        // Scan periods in milliseconds: 1.2 s scans every 3.5 s in the foreground, 10 s scans
        // every 70 s in the background.
        this.iBeaconManager.setForegroundScanPeriod(1200);
        this.iBeaconManager.setForegroundBetweenScanPeriod(2300);
        this.iBeaconManager.setBackgroundScanPeriod(10000);
        this.iBeaconManager.setBackgroundBetweenScanPeriod(60000);

        // Layout for iBeacon advertisements: matcher 0215 at bytes 2-3, three identifiers (16, 2
        // and 2 bytes), and the power byte at 24.
        String IBEACON_FORMAT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
        // Appends to the manager's parser list, so each call adds another parser.
        iBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(IBEACON_FORMAT));

        this.iBeaconManager.setBackgroundMode(false);

    }

    /**
     * Adds in a callback to handle an event. Synchronized with invokeCallbacks, which runs on the
     * monitor thread.
     * @param event The event type: enteredRegion, exitedRegion, determinedRegionState
     */
    @ReactMethod
    public synchronized void addCallback(Callback callback, String event) {
        //Initialise the array for the event if it isn't already
        if (callbacks.containsKey(event)) {
            // Callbacks wait per event, in the order added, each for one event.
            callbacks.get(event).add(callback);
        } else {
            List<Callback> callbackList = new ArrayList<Callback>();
            callbackList.add(callback);
            callbacks.put(event, callbackList);
        }
    }

    /**
     * Invokes a callback with the given event/data. A bridge callback may be invoked only once, so
     * each event goes to the callback that has waited longest for it, which is then removed; JS adds
     * a callback for each event it awaits.
     * @param event The event type: enteredRegion, exitedRegion, determinedRegionState
     * @param data The data to identify the callback with
     */
    private synchronized void invokeCallbacks(String event, WritableNativeMap data) {
        List<Callback> waiting = callbacks.get(event);
        if (waiting != null && !waiting.isEmpty()) {
            Log.d(Beacon.TAG, "Invoking callback for event: " + event);
            waiting.remove(0).invoke(data);
        }
    }

    /**
     * Have the Java service begin monitoring a region (does not require the app be in the foreground to fire).
     * If the region provided lacks a major or minor it will monitor for all values available for that region.
     * @param region A ReadableMap that must contain uuid, device_uuid, and may leave out major/minor.
     */

    @ReactMethod
    public void startMonitoringForRegion(ReadableMap region) {
        Log.d(Beacon.TAG, "startMonitoringForRegion:"+region);

        if (!hasBluetoothAvailability()) {
            Log.d(Beacon.TAG, "Bluetooth LE not available or no permissions on this device");
            return;
        }

        try {
            // device_uuid becomes the first identifier; major and minor become the second and
            // third, and a null matches any value.
            Identifier device_uuid = Identifier.parse(region.getString("device_uuid"));
            String major = region.hasKey("major") ? region.getString("major") : null;
            String minor = region.hasKey("minor") ? region.getString("minor") : null;
            Identifier id1 = major != null ? Identifier.parse(major) : null;
            Identifier id2 = minor != null ? Identifier.parse(minor) : null;

            // uuid is the region's unique id, later sent to BeaconApi.getBeaconInfo on entry.
            String regionUUID = region.getString("uuid");

            final Region r = new Region(regionUUID, device_uuid, id1, id2);
            Log.d(Beacon.TAG, "Beginning to monitor region: " + r);
            this.iBeaconManager.startMonitoringBeaconsInRegion(r);
        } catch (RemoteException e) {
            Log.e(Beacon.TAG, "Cannot start monitoring region " + region.getString("uuid"), e);
        }
    }

    /**
     * Any exception from the availability check is treated as Bluetooth LE being unavailable.
     */
    private boolean hasBluetoothAvailability() {
        boolean result = false;
        try {
            result = this.iBeaconManager.checkAvailability();
        } catch (Exception e) {
            // nothing to do here, just return false.
        }
        return result;
    }

    /**
     * Stops monitoring all current regions.
     */
    @ReactMethod
    public void stopMonitoringAllRegions() {
        Log.d(Beacon.TAG, "stopMonitoringALlRegions");
        //Get all the regions.
        for (final Region r : this.iBeaconManager.getMonitoredRegions()) {
            try {
                this.iBeaconManager.stopMonitoringBeaconsInRegion(r);
                Log.d(Beacon.TAG, "Stopped monitoring region: " + r);
            } catch (RemoteException e) {
                Log.e(Beacon.TAG, "Cannot stop monitoring region: " + r.getUniqueId(), e);
            }
        }
    }

    @ReactMethod
    public void setUrlPrefix(String value){
        // These setters write static fields shared by every instance; didEnterRegion makes no
        // request until urlPrefix is set.
        BeaconApi.urlPrefix = value;
    }

    @ReactMethod
    public void setUrlSuffix(String value){
        BeaconApi.urlSuffix = value;
    }

    @ReactMethod
    public void setVersionUrl(String value){
        BeaconApi.versionUrl = value;
    }

    @ReactMethod
    public void setDeviceId(String value){
        BeaconApi.uuid = value;
    }

    /**
     * Application lifecycle callbacks
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(Beacon.TAG, "[BEACON LIFECYCLE EVENT] Destroy");
        // Checked before unbinding because the service may already be gone.
        if (this.iBeaconManager.isBound(this)) {
            try {
                this.iBeaconManager.unbind(this);
            }
            catch (IllegalArgumentException e) {
                // If Service has already been destroyed on a background thread, then ignore
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(Beacon.TAG, "[BEACON LIFECYCLE EVENT] Start");
        this.iBeaconManager.bind(this);
        this.iBeaconManager.setBackgroundMode(false);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d(Beacon.TAG, "[BEACON LIFECYCLE EVENT] Stop");
        if (!this.iBeaconManager.isBound(this)) { this.iBeaconManager.bind(this); }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(Beacon.TAG, "[BEACON LIFECYCLE EVENT] Resume");
        if (!this.iBeaconManager.isBound(this)) { this.iBeaconManager.bind(this); }
        this.iBeaconManager.setBackgroundMode(false);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d(Beacon.TAG, "[BEACON LIFECYCLE EVENT] Pause");
        if (!this.iBeaconManager.isBound(this)) { this.iBeaconManager.bind(this); }
        // In background mode the slower background scan periods apply.
        this.iBeaconManager.setBackgroundMode(true);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    /**
     * iBeacon consumer callbacks
     */
    @Override
    public void onBeaconServiceConnect() {
        Log.d(Beacon.TAG, "onBeaconServiceConnect");
        iBeaconManager.setMonitorNotifier(new MonitorNotifier() {
            // Incremented before each notify, so every notification gets a new id and none
            // replaces an earlier one.
            private int notificationId = 0;

            private boolean isForeground(){
                ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                boolean isInForeground = false;

                // Newer releases check running processes; older ones read the top task, where
                // getRunningTasks still reports it.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                    for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
                        if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            for (String activeProcess : appProcess.pkgList) {
                                if (activeProcess.equals(getApplicationContext().getPackageName())) {
                                    return true;
                                }
                            }
                        }
                    }
                } else {
                    ComponentName componentInfo = activityManager.getRunningTasks(1).get(0).topActivity;
                    if (componentInfo.getPackageName().equals(getApplicationContext().getPackageName())) isInForeground = true;
                }

                return isInForeground;
            }
            @Override
            public void didEnterRegion(Region region) {
                Log.d(Beacon.TAG, "Entered region: " + region);
                // Runs a blocking network request on the notifier's thread; the response must be a
                // JSON array or parsing throws.
                String response = BeaconApi.getBeaconInfo(region.getUniqueId());
                Log.d(Beacon.TAG, "API Response: " + response);
                JsonParser parser = new JsonParser();
                JsonArray array = parser.parse(response).getAsJsonArray();
                for(int i = 0; i < array.size(); i ++) {
                    JsonObject jdata = array.get(i).getAsJsonObject();
                    // Each array element needs "title" and "uuid" fields.
                    final String message = jdata.get("title").getAsString();
                    final String uuid = jdata.get("uuid").getAsString();

                    if(isForeground()){
                       Log.d(Beacon.TAG, "In Foreground");

                        WritableNativeMap messageDict = new WritableNativeMap();
                        messageDict.putString("title",message);
                        messageDict.putString("message_uuid",uuid);
                        invokeCallbacks("enteredRegion", messageDict);
                    } else {
                        Log.d(Beacon.TAG, "Not in Foreground");
                        //Build a notification and send it.
                        int iconId = getApplicationContext().getResources().getIdentifier("appicon", "drawable", getApplicationContext().getPackageName());
                        int labelId = getApplicationContext().getApplicationInfo().labelRes;

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                            .setAutoCancel(true)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setTicker(message)
                            .setContentTitle(getApplicationContext().getString(labelId)) //Use name of app as title
                            .setContentText(message)
                            .setSmallIcon(iconId) //Use app icon as it's smallIcon
                            .setContentIntent(buildPendingIntentForMessage(uuid, message));

                        //Send the notification
                        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

                        notificationManager.notify(++notificationId, builder.build());
                    }
                }
            }

            private PendingIntent buildPendingIntentForMessage(String messageUUID, String message) {

                Context context = getApplicationContext();
                //Create the intent we will open
                Intent rnIntent = new Intent();

                //Look up the main application intent class and launch from that
                String className = context.getPackageManager()
                        .getLaunchIntentForPackage(context.getPackageName())
                        .getComponent()
                        .getClassName();


                rnIntent.setClassName(context, className);
                rnIntent.setPackage(context.getPackageName());

                //Add extra data to the intent
                rnIntent.putExtra("message_uuid", messageUUID);
                rnIntent.putExtra("message", message);

                rnIntent.addCategory("android.intent.category.LAUNCHER");
                rnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // A request code of the message's own, so each notification opens its message.
                return PendingIntent.getActivity(context, messageUUID.hashCode(), rnIntent, PendingIntent.FLAG_ONE_SHOT);
            }

            @Override
            public void didExitRegion(Region region) {
                Log.d(Beacon.TAG, "Exited region: " + region);
                final WritableNativeMap e = new WritableNativeMap();
                e.putString("identifier", region.getUniqueId());
                invokeCallbacks("exitedRegion", e);
            }

            @Override
            public void didDetermineStateForRegion(int i, Region region) {
                Log.d(Beacon.TAG, "didDetermineStateForRegion: " + region);
                final WritableNativeMap e = new WritableNativeMap();
                e.putString("identifier", region.getUniqueId());
                // Default "inside" is kept when the state is neither INSIDE nor OUTSIDE.
                e.putString("regionState", "inside");
                //Check to see if we're inside the region.
                if (i == MonitorNotifier.INSIDE) {
                    Log.d(Beacon.TAG, "Inside region: " + region.getUniqueId());
                    e.putString("regionState", "inside");
                } else if (i == MonitorNotifier.OUTSIDE) {
                    Log.d(Beacon.TAG, "Outside region: " + region.getUniqueId());
                    e.putString("regionState", "outside");
                } else {
                    Log.d(Beacon.TAG, "Unknown region state: " + i + " for region: " + region.getUniqueId());
                }
                invokeCallbacks("determinedRegionState", e);
            }
        });
    }

    @Override
    public Context getApplicationContext() {
        return this.getReactApplicationContext();
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        Log.d(Beacon.TAG, "unbindService");
        // Binding goes through the application context, which outlives any one activity.
        getApplicationContext().unbindService(serviceConnection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
        Log.d(Beacon.TAG, "bindService");
        return getApplicationContext().bindService(intent, serviceConnection, i);
    }
}
