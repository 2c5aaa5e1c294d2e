/*
 * Location stand-in written for this app (not the location vendor's code): one fix, taken from
 * Android's last known location. Coordinates are the device's own (WGS84), not converted to the
 * coordinate type asked for in LocationClientOption.
 */
package com.baidu.location;

public class BDLocation {
    // Fix types: 61 from GPS, 161 from the network (167, which the app drops, is never sent).
    static final int TYPE_GPS = 61;
    static final int TYPE_NETWORK = 161;

    private final double latitude;
    private final double longitude;
    private final int locType;

    BDLocation(double latitude, double longitude, int locType) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.locType = locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getLocType() {
        return locType;
    }
}
