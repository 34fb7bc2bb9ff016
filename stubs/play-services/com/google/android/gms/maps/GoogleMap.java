/*
 * Stand-in for Google Play services, the phone's own host app, which is absent here: only the
 * members this app calls, doing the plain work that lets its code run.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/** Keeps the camera, markers and controls it is given and shows them as text in its view. */
public class GoogleMap {
    private final ArrayList<Marker> markers = new ArrayList<>();
    private final Runnable redraw = new Runnable() {
        public void run() {
            show();
        }
    };
    private final UiSettings uiSettings = new UiSettings(redraw);
    private CameraUpdate camera;
    private TextView view;

    void setView(TextView view) {
        this.view = view;
        show();
    }

    public void animateCamera(CameraUpdate update) {
        camera = update;
        show();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, redraw);
        markers.add(marker);
        show();
        return marker;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    private void show() {
        if (view == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        if (camera != null) {
            text.append("camera at ").append(camera.target).append(" zoom ").append(camera.zoom).append('\n');
        }
        for (Marker marker : markers) {
            text.append(marker).append('\n');
        }
        text.append("zoom controls ").append(uiSettings.zoomControls ? "on" : "off")
                .append(", toolbar ").append(uiSettings.mapToolbar ? "on" : "off")
                .append(", my location button ").append(uiSettings.myLocationButton ? "on" : "off");
        view.setText(text);
    }
}
