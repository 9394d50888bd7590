// Stand-in for the Baidu Map search SDK (com.baidu.mapapi.search), which Maven Central does not
// serve. Written from this project's calls only: an address lookup request.
package com.baidu.mapapi.search.geocode;

public class GeoCodeOption {

    String city;
    String address;

    public GeoCodeOption city(String city) {
        this.city = city;
        return this;
    }

    public GeoCodeOption address(String address) {
        this.address = address;
        return this;
    }
}
