// Play services (maps) stand-in: the real library only talks to Google's phone app, not here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move that fits the given bounds, with padding in pixels, in a box of the given size,
 * or in the map's own size where width and height are 0.
 */
public final class CameraUpdate {
    public final LatLngBounds bounds;
    public final int width;
    public final int height;
    public final int padding;

    CameraUpdate(LatLngBounds bounds, int width, int height, int padding) {
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }
}
