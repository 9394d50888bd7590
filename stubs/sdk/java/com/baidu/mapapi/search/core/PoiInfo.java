// Stand-in for the Baidu Map search SDK (com.baidu.mapapi.search), which Maven Central does not
// serve. Written from this project's calls only: one place in a search answer.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {

    public String name;
    public String address;
    public LatLng location;
}
