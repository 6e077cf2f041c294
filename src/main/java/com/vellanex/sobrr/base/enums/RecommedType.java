/*
 * Integer codes for a recommendation source: 0 nearby, 1 popular.
 */
package com.vellanex.sobrr.base.enums;

public class RecommedType {
    public static final int NearBy = 0;
    public static final int Popular= 1;
}
