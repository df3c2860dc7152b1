// Stand-in for Amazon Mobile Analytics (service and SDK not here): delivery options.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public class AnalyticsConfig {

    private boolean allowsWANDelivery = true;

    public AnalyticsConfig withAllowsWANDelivery(boolean allowsWANDelivery) {
        this.allowsWANDelivery = allowsWANDelivery;
        return this;
    }

    public boolean getAllowsWANDelivery() {
        return allowsWANDelivery;
    }
}
