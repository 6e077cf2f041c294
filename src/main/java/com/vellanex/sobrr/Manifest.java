/*
 * Holds the permission name string for cloud-to-device messages under this app's package.
 */
package com.vellanex.sobrr;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.vellanex.sobrr.permission.C2D_MESSAGE";
    }
}
