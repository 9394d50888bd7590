// Stand-in for the Baidu Map SDK (com.baidu.mapapi), which Maven Central does not serve.
// Written from this project's calls only: the camera position handed to status listeners.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatus {

    public final LatLng target;

    MapStatus(LatLng target) {
        this.target = target;
    }
}
