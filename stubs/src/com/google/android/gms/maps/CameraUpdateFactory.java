/*
 * Stand-in for the Google Maps Android API, whose library on the support Fragment no registry
 * serves; the map renderer is not rebuilt. It holds only the members the app calls, and keeps what
 * the app adds so that a run can read it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
