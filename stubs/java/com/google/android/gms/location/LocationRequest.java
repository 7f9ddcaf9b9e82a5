// Stand-in for Google Play services location (no Play services here), handing on to android.location.LocationManager.
package com.google.android.gms.location;

/**
 * Unlike Play services, whose LocationRequest has getters such as getPriority and
 * getIntervalMillis, this stub stores the fields with no way to read them.
 */
public final class LocationRequest {
    private final int priority;
    private final long intervalMillis, minUpdateIntervalMillis, maxUpdateDelayMillis;
    private final boolean waitForAccurateLocation;

    private LocationRequest(Builder b) {
        priority = b.priority;
        intervalMillis = b.intervalMillis;
        minUpdateIntervalMillis = b.minUpdateIntervalMillis;
        maxUpdateDelayMillis = b.maxUpdateDelayMillis;
        waitForAccurateLocation = b.waitForAccurateLocation;
    }

    public static final class Builder {
        private final int priority;
        private final long intervalMillis;
        private long minUpdateIntervalMillis, maxUpdateDelayMillis;
        private boolean waitForAccurateLocation = true;

        /**
         * Values are stored unchecked, where Play services rejects a negative interval with
         * IllegalArgumentException.
         */
        public Builder(int priority, long intervalMillis) {
            this.priority = priority;
            this.intervalMillis = intervalMillis;
            minUpdateIntervalMillis = intervalMillis;
        }

        public Builder setWaitForAccurateLocation(boolean waitForAccurateLocation) {
            this.waitForAccurateLocation = waitForAccurateLocation;
            return this;
        }

        public Builder setMinUpdateIntervalMillis(long minUpdateIntervalMillis) {
            this.minUpdateIntervalMillis = minUpdateIntervalMillis;
            return this;
        }

        public Builder setMaxUpdateDelayMillis(long maxUpdateDelayMillis) {
            this.maxUpdateDelayMillis = maxUpdateDelayMillis;
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(this);
        }
    }
}
