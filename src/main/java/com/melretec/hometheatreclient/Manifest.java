package com.melretec.hometheatreclient;

/**
 * Wrapper class for the constants found in AndroidManifest.xml.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission for cloud to device messaging.
         */
        public static final String C2D_MESSAGE = "com.melretec.hometheatreclient.permission.C2D_MESSAGE";
    }
}
