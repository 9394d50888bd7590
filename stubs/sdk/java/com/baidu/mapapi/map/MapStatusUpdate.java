// Stand-in for the Baidu Map SDK (com.baidu.mapapi), which Maven Central does not serve.
// Written from this project's calls only: a camera move, made by MapStatusUpdateFactory.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdate {

    final LatLng target;
    final float zoom;

    MapStatusUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
