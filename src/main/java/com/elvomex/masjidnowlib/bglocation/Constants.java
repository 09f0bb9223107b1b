package com.elvomex.masjidnowlib.bglocation;

/**
 * Defines app-wide constants
 */
public final class Constants {

    // Milliseconds per minute
    private static final int MILLISECONDS_PER_MINUTE = 60 * 1000;

    // Update frequency in minutes
    private static final int UPDATE_INTERVAL_IN_MINUTES = 60;

    // Update frequency in milliseconds
    public static final long UPDATE_INTERVAL =
            UPDATE_INTERVAL_IN_MINUTES * MILLISECONDS_PER_MINUTE;

    // The fastest update frequency, in minutes
    private static final int FASTEST_INTERVAL_IN_MINUTES = 15;

    // A fast frequency ceiling in milliseconds
    public static final long FASTEST_INTERVAL =
            MILLISECONDS_PER_MINUTE * FASTEST_INTERVAL_IN_MINUTES;

    /**
     * Suppress default constructor for noninstantiability
     */
    private Constants() {
        // Prevents instantiation.
        throw new AssertionError();
    }
}
