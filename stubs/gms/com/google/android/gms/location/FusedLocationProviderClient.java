// Stand-in for Google Play services' fused location client (the Play services app is not here):
// only the members that the app calls. It hands on to Android's LocationManager and its GPS
// provider, which delivers fixes no closer together than the request's minimum update interval.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {

  private final Context context;
  private final LocationManager manager;
  private final Map<LocationCallback, LocationListener> ascoltatori = new HashMap<>();

  FusedLocationProviderClient(Context context) {
    this.context = context;
    manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
  }

  /** Throws SecurityException without the location permission, as on a phone. */
  public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
    if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      throw new SecurityException("Manca il permesso della posizione");
    }
    LocationListener l = location -> callback.onLocationResult(new LocationResult(List.of(location)));
    manager.requestLocationUpdates(
        LocationManager.GPS_PROVIDER, request.minUpdateIntervalMillis, 0f, l, looper);
    ascoltatori.put(callback, l);
  }

  public void removeLocationUpdates(LocationCallback callback) {
    LocationListener l = ascoltatori.remove(callback);
    if (l != null) manager.removeUpdates(l);
  }
}
