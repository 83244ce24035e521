/*
 * Builds the C2D messaging permission name from the app's package name, as a constant nested in a
 * permission class.
 */
package com.jalveria.flashlight;

public final class Manifest {
     /**
      * Permission for C2D Messaging
      */
     public static final class permission {
        private static final String PACKAGE_NAME = "com.jalveria.flashlight";
        /**
         * Resolves to "com.jalveria.flashlight.permission.C2D_MESSAGE".
         */
        public static final String C2D_MESSAGE = PACKAGE_NAME + ".permission.C2D_MESSAGE";
     }
 }
