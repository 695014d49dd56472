/*
 * Holds the app's custom permission names as string constants for code that needs them.
 */
package com.belrolix.logdis_easycar;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.belrolix.logdis_easycar.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.belrolix.logdis_easycar.permission.MAPS_RECEIVE";
    }
}
