/*
 * Stand-in for Google Play services, the phone's own host app, which is absent here: only the
 * members this app calls, doing the plain work that lets its code run.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
