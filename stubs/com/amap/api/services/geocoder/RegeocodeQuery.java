// Stand-in for the AMap reverse-geocode query (com.amap.api.services.geocoder.RegeocodeQuery).
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {

    private final LatLonPoint point;
    /**
     * radius (metres) and latLonType (the point's coordinate system) are not kept: the platform
     * geocoder answers the nearest address of a plain latitude and longitude.
     */
    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
    }

    public LatLonPoint getPoint() {
        return point;
    }
}
