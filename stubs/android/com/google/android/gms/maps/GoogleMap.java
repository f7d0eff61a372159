/*
 * Stand-in for Google Maps for Android (com.google.android.gms.maps), which no registry here serves
 * and which needs Google's services on a phone. Only the members the app calls; it keeps what it is
 * given so that what the app put on the map can be seen. Not the real library.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final List<Marker> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private OnMapLongClickListener on_map_long_click_listener;
    private CameraUpdate camera;
    private boolean is_my_location_enabled;

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        on_map_long_click_listener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        is_my_location_enabled = enabled;
    }

    public void animateCamera(CameraUpdate update, int duration_ms, CancelableCallback callback) {
        camera = update;
        if (callback != null) callback.onFinish();
    }

    // what the app put on the map, for whoever looks at it
    public List<Marker> getMarkers() {
        return markers;
    }

    public List<PolylineOptions> getPolylines() {
        return polylines;
    }

    public OnMapLongClickListener getOnMapLongClickListener() {
        return on_map_long_click_listener;
    }

    public CameraUpdate getCamera() {
        return camera;
    }
}
