/*
 * Stand-in for Google Play services, the phone's own host app, which is absent here: only the
 * members this app calls, doing the plain work that lets its code run.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(target, zoom);
    }
}
