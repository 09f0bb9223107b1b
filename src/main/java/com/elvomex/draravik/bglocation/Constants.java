package com.elvomex.draravik.bglocation;

/**
 * Defines location update constants.
 */
public final class Constants {

    // Milliseconds per minute
    private static final int MILLISECONDS_PER_MINUTE = 60 * 1000;
    // The update interval
    private static final int UPDATE_INTERVAL_IN_MINUTES = 60;
    // A fast interval ceiling
    private static final int FASTEST_INTERVAL_IN_MINUTES = 15;
    // Update interval in milliseconds
    public static final long UPDATE_INTERVAL =
            MILLISECONDS_PER_MINUTE * UPDATE_INTERVAL_IN_MINUTES;
    // A fast ceiling of update intervals, in milliseconds
    public static final long FASTEST_INTERVAL =
            MILLISECONDS_PER_MINUTE * FASTEST_INTERVAL_IN_MINUTES;


    /**
     * Throws even when reached by reflection, so no instance can ever exist.
     */
    private Constants() {
        // Prevents instantiation
        throw new AssertionError();
    }
}
