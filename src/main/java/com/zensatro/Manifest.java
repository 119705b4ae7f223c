/*
 * Declares a single permission name constant, grouped under a nested permission class.
 */
package com.zensatro;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.zensatro.demostore.permission.C2D_MESSAGE";
    }
}
