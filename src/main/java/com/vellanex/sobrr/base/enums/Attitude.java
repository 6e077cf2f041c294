/*
 * Short codes for a reaction to a feed item, with a lookup that maps a reaction code to its
 * backend feed string.
 */
package com.vellanex.sobrr.base.enums;

import com.vellanex.sobrr.base.network.NetworkConstants;

public class Attitude {
    public static short Attitude_Null = 0;
    public static short Attitude_Cheers = 1;
    public static short Attitude_Pass = 2;

    /**
     * Returns null for Attitude_Null or any code matching neither reaction, so callers must handle
     * a null result.
     */
    public static String getAttitudeString(short attitude){
        String attitudeStr= null;
        if(attitude == Attitude_Cheers){
            attitudeStr = NetworkConstants.BACKEND_FEED_CHEER;
        }else if(attitude == Attitude_Pass){
            attitudeStr = NetworkConstants.BACKEND_FEED_PASS;
        }
        return attitudeStr;
    }
}
