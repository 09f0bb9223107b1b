/*
 * Stand-in for the Google Maps Android API, whose library on the support Fragment no registry
 * serves; the map renderer is not rebuilt. It holds only the members the app calls, and keeps what
 * the app adds so that a run can read it.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title;
    String snippet;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }
}
