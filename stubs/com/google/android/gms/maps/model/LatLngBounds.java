// Play services (maps) stand-in: the real library only talks to Google's phone app, not here.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * A south above the north is taken as given, unlike the Maps SDK, which throws
     * IllegalArgumentException.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /** True if the point is inside; the bounds cross the 180th meridian when west > east. */
    public boolean contains(LatLng p) {
        double west = southwest.longitude;
        double east = northeast.longitude;
        return southwest.latitude <= p.latitude && p.latitude <= northeast.latitude
                && (west <= east ? west <= p.longitude && p.longitude <= east
                        : p.longitude >= west || p.longitude <= east);
    }

    /** Builds the smallest bounds holding every included point. */
    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.POSITIVE_INFINITY;
        private double east = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            west = Math.min(west, point.longitude);
            east = Math.max(east, point.longitude);
            return this;
        }

        /** @throws IllegalStateException if no point was included */
        public LatLngBounds build() {
            if (south > north) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
