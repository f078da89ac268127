/*
 * Holds custom permission name strings under the package's own Manifest.permission class.
 */
package com.pridelix.schoolbus;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.pridelix.schoolbus.burma.permission.C2D_MESSAGE";
        public static final String JPUSH_MESSAGE = "com.pridelix.schoolbus.permission.JPUSH_MESSAGE";
    }
}
