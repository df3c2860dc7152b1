/*
 * React Native module that opens the device calendar's insert-event screen, filled in from a JS
 * map, through the activity given at construction. Start and end times arrive as seconds and are
 * scaled to milliseconds. The title defaults to New Event and the all-day flag defaults to false
 * when their keys are absent.
 */
package com.seldedex.calendar;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class Calendar extends ReactContextBaseJavaModule {

    private Activity activity;

    public Calendar(ReactApplicationContext reactContext, Activity activity) {
        super(reactContext);
        this.activity = activity;
    }

    @Override
    public String getName() {
        return "BBDCalendar";
    }

    @ReactMethod
    public void createEvent(ReadableMap event, Callback callback) {
        // Each int is widened to long before the multiplication, so 1,500,000,000 seconds becomes
        // 1,500,000,000,000 ms instead of overflowing int.
        long tsStart = ((long) event.getInt("start_time")) * 1000;
        long tsEnd = ((long) event.getInt("end_time")) * 1000;
        String title = "New Event";
        if (event.hasKey("title")) {
            title = event.getString("title");
        }
        boolean allDay = false;
        if (event.hasKey("all_day")) {
            allDay = event.getBoolean("all_day");
        }

        Intent calIntent = new Intent(Intent.ACTION_INSERT);
        calIntent.setType("vnd.android.cursor.item/event");
        calIntent.putExtra("beginTime", tsStart);
        calIntent.putExtra("endTime", tsEnd);
        calIntent.putExtra("title", title);
        calIntent.putExtra("allDay", allDay);
        this.activity.startActivity(calIntent);

        // startActivity returns once the screen is launched, so true only means the editor opened,
        // not that the user saved the event.
        callback.invoke(true);
    }
}
