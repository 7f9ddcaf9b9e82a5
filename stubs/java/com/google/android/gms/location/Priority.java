// Stand-in for Google Play services location (no Play services here), handing on to android.location.LocationManager.
package com.google.android.gms.location;

public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
}
