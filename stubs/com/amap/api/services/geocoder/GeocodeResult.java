// Stand-in for the AMap forward-geocode result (com.amap.api.services.geocoder.GeocodeResult).
// The app only reverse-geocodes, so no such result is ever made; the type is the listener's parameter.
package com.amap.api.services.geocoder;

public class GeocodeResult {

    private GeocodeResult() {
    }
}
