/*
 * Opens the system share chooser with plain text built from a JavaScript options map. When both
 * "text" and "url" are given, the text becomes the subject and the url becomes the body. When only
 * one of them is given, it becomes the body.
 */
package com.seldedex.share;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class Share extends ReactContextBaseJavaModule {


    public Share(final ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "Share";
    }

    @ReactMethod
    public void show(final ReadableMap options) {

        final Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");

        // A missing key and a null value count the same, so a null url does not push the text into
        // the subject.
        final boolean hasUrl = options.hasKey("url") && !options.isNull("url");

        if (options.hasKey("text") && !options.isNull("text")) {
            if (hasUrl) {
                share.putExtra(Intent.EXTRA_SUBJECT, options.getString("text"));
            } else {
                share.putExtra(Intent.EXTRA_TEXT, options.getString("text"));
            }
        }

        if (hasUrl) {
            share.putExtra(Intent.EXTRA_TEXT, options.getString("url"));
        }

        try {
            final Intent chooser = Intent.createChooser(share, "Share");
            // The chooser is started from the application context, not from an activity, and that
            // requires the new-task flag.
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            getReactApplicationContext().startActivity(chooser);

        } catch (final ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }
}
