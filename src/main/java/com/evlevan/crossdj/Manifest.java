/*
 * Exposes one permission-name string as Manifest.permission.C2D_MESSAGE.
 */
package com.evlevan.crossdj;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.abc.xxx.permission.C2D_MESSAGE";
    }
}
