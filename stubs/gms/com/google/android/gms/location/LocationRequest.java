// Stand-in for Google Play services' location API: only the members that the app calls.
package com.google.android.gms.location;

public final class LocationRequest {

  final long minUpdateIntervalMillis;

  private LocationRequest(long minUpdateIntervalMillis) {
    this.minUpdateIntervalMillis = minUpdateIntervalMillis;
  }

  public static final class Builder {

    private long minUpdateIntervalMillis;

    /** Android's GPS provider has one priority, high accuracy. */
    public Builder(int priority, long intervalMillis) {
      minUpdateIntervalMillis = intervalMillis;
    }

    public Builder setMinUpdateIntervalMillis(long millis) {
      minUpdateIntervalMillis = millis;
      return this;
    }

    /** The GPS provider gives only accurate fixes, so there is nothing to wait for. */
    public Builder setWaitForAccurateLocation(boolean wait) {
      return this;
    }

    public LocationRequest build() {
      return new LocationRequest(minUpdateIntervalMillis);
    }
  }
}
