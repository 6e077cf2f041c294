// Stand-in for the AMap reverse-geocode address (com.amap.api.services.geocoder.RegeocodeAddress).
package com.amap.api.services.geocoder;

public class RegeocodeAddress {

    private final String city;
    private final String province;

    RegeocodeAddress(String city, String province) {
        this.city = city;
        this.province = province;
    }

    /** "" when the place has no known city. */
    public String getCity() {
        return city;
    }

    /** "" when the place has no known province. */
    public String getProvince() {
        return province;
    }
}
