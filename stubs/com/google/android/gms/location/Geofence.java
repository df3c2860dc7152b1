// Play services (location) stand-in: the real library only talks to Google's phone app, not here.
package com.google.android.gms.location;

/** A circular region. Run-side: the getters after getRequestId(). */
public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    double getLatitude();

    double getLongitude();

    float getRadius();

    long getExpirationDuration();

    int getTransitionTypes();

    final class Builder {
        String requestId;
        double latitude;
        double longitude;
        float radius;
        long expirationDuration = NEVER_EXPIRE;
        int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            expirationDuration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /** @throws IllegalArgumentException without a request id, radius or transition types */
        public Geofence build() {
            if (requestId == null || radius <= 0 || transitionTypes == 0) {
                throw new IllegalArgumentException("request id, region or transitions not set");
            }
            return new SimpleGeofence(this);
        }
    }
}
