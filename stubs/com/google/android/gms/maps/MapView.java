// Play services (maps) stand-in: the real library only talks to Google's phone app, not here.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/** A view holding one GoogleMap. Nothing is drawn, so the lifecycle calls do nothing. */
public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);

    public MapView(Context context) {
        super(context);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    /** Posts onMapReady with this view's map to the main thread. */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    // Run-side: this view's map.
    public GoogleMap getMap() {
        return map;
    }
}
