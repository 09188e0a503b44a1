// Stand-in for Google Play services' location API: only the members that the app calls.
package com.google.android.gms.location;

public abstract class LocationCallback {

  public void onLocationResult(LocationResult result) {}
}
