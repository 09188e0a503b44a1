// Stand-in for Google Play services' location API: only the members that the app calls.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public final class LocationResult {

  private final List<Location> locations;

  LocationResult(List<Location> locations) {
    this.locations = locations;
  }

  /** The fixes of this result, oldest first. */
  public List<Location> getLocations() {
    return locations;
  }

  /** The newest fix, or null when there is none. */
  public Location getLastLocation() {
    return locations.isEmpty() ? null : locations.get(locations.size() - 1);
  }
}
