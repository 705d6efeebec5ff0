/*
 * Defines the C2D_MESSAGE permission name as a string constant.
 */
package com.renravex.ZombieBooth2;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.renravex.ZombieBooth2.permission.C2D_MESSAGE";
    }
}
