/*
 * Holds one custom permission name as a string constant inside a nested permission class.
 */
package com.alvoto.tracker;

public final class Manifest {
    public static final class permission {
        public static final String PAYMENT_BROADCAST_PERMISSION = "com.alvoto.tracker.PAYMENT_BROADCAST_PERMISSION";
    }
}
