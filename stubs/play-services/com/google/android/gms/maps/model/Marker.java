/*
 * Stand-in for Google Play services, the phone's own host app, which is absent here: only the
 * members this app calls, doing the plain work that lets its code run.
 */
package com.google.android.gms.maps.model;

public class Marker {
    private final MarkerOptions options;
    private final Runnable onChange;
    private BitmapDescriptor icon;
    private boolean infoWindowShown;

    /** onChange redraws the map that holds the marker. */
    public Marker(MarkerOptions options, Runnable onChange) {
        this.options = options;
        this.onChange = onChange;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        onChange.run();
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        onChange.run();
    }

    /** The marker as the stand-in map shows it: its position, hue and, once opened, its info window. */
    @Override
    public String toString() {
        return "marker at " + options.position + (icon == null ? "" : " hue " + icon.hue)
                + (infoWindowShown ? ": " + options.title + " - " + options.snippet : "");
    }
}
