// Stand-in for Google Play services' location API (the Play services app is not here): only the
// members that the app calls. The fused provider is replaced by Android's GPS provider.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

  private LocationServices() {}

  public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
    return new FusedLocationProviderClient(context);
  }
}
