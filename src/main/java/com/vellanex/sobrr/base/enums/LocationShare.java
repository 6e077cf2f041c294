/*
 * String values for how location is shared: as a city or as a distance.
 */
package com.vellanex.sobrr.base.enums;

public class LocationShare {
    public static final String CITY = "CITY";
    public static final String DISTANCE= "DISTANCE";
}
