/*
 * Exposes one permission name string as a constant for code that declares or checks it.
 */
package com.draritia.android.elite;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.draritia.android.elite.permission.MAPS_RECEIVE";
    }
}
