/*
 * Stand-in for Google Maps for Android (com.google.android.gms.maps), which no registry here serves
 * and which needs Google's services on a phone. Only the members the app calls; it keeps what it is
 * given so that what the app put on the map can be seen. Not the real library.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
    private final MarkerOptions options;
    private final List<Marker> map_markers;

    public Marker(MarkerOptions options, List<Marker> map_markers) {
        this.options = options;
        this.map_markers = map_markers;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public void remove() {
        map_markers.remove(this);
    }
}
