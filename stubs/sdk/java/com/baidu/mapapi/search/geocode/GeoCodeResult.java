// Stand-in for the Baidu Map search SDK (com.baidu.mapapi.search), which Maven Central does not
// serve. Written from this project's calls only: the answer to an address lookup.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {

    public LatLng location;
}
