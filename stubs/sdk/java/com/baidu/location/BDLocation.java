// Stand-in for the Baidu Location SDK (com.baidu.location), which Maven Central does not serve.
// Written from this project's calls only: one location report. The stand-in client only ever
// makes reports without a fix (latitude and longitude 0).
package com.baidu.location;

public class BDLocation {

    /** No location basis could be gathered: no fix. */
    static final int TYPE_NO_FIX = 62;

    private final int locType;
    private final String locTypeDescription;

    BDLocation(int locType, String locTypeDescription) {
        this.locType = locType;
        this.locTypeDescription = locTypeDescription;
    }

    public int getLocType() {
        return locType;
    }

    public String getLocTypeDescription() {
        return locTypeDescription;
    }

    public double getLatitude() {
        return 0.0;
    }

    public double getLongitude() {
        return 0.0;
    }

    public float getRadius() {
        return 0f;
    }

    public String getAddrStr() {
        return null;
    }

    public String getLocationDescribe() {
        return null;
    }
}
