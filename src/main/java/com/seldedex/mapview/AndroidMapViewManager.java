/*
 * Registers the map view with React Native as "RCTAndroidMap" and creates one AndroidMapView for
 * each instance. The manager passes the "annotations" prop to the view as its marker array. It
 * also gives each new view the application context it was built with, so the view can emit events.
 */
package com.seldedex.mapview;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class AndroidMapViewManager extends SimpleViewManager<AndroidMapView>{

    public static final String REACT_CLASS = "RCTAndroidMap";
    private ReactApplicationContext mReactContext;

    public AndroidMapViewManager(ReactApplicationContext reactContext){
        mReactContext = reactContext;
    }

    /**
     * Runs whenever the prop changes, and each call clears and rebuilds every marker on the view.
     */
    @ReactProp(name = "annotations")
    public void setMarkers(AndroidMapView view, ReadableArray annotations){
        view.setMapMarkers(annotations);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public AndroidMapView createViewInstance(ThemedReactContext context) {
        Log.d("MAP", "create view instance");
        AndroidMapView mapView = new AndroidMapView(context);
        mapView.setReactContext(mReactContext);
        return mapView;
    }
}
