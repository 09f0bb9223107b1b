/*
 * Stand-in for the Google Maps Android API, whose library on the support Fragment no registry
 * serves; the map renderer is not rebuilt. It holds only the members the app calls, and keeps what
 * the app adds so that a run can read it.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
