/*
 * Exposes one permission name as a string constant, nested under a permission holder class.
 */
package com.lorlarix.extremegolf;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.lorlarix.extremegolf.permission.C2D_MESSAGE";
    }
}
