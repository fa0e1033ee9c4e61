package com.telmebex.flightspecials;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission name built from this package name, used for GCM message delivery.
         */
        public static final String C2D_MESSAGE="com.telmebex.flightspecials.permission.C2D_MESSAGE";
    }
}
