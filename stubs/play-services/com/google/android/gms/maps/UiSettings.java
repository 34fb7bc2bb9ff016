/*
 * Stand-in for Google Play services, the phone's own host app, which is absent here: only the
 * members this app calls, doing the plain work that lets its code run.
 */
package com.google.android.gms.maps;

public class UiSettings {
    private final Runnable onChange;
    boolean zoomControls;
    boolean mapToolbar;
    boolean myLocationButton;

    UiSettings(Runnable onChange) {
        this.onChange = onChange;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
        onChange.run();
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
        onChange.run();
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
        onChange.run();
    }
}
