// Stand-in for Google Play services location (no Play services here), handing on to android.location.LocationManager.
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
