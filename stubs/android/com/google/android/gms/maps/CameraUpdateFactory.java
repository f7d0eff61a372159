/*
 * Stand-in for Google Maps for Android (com.google.android.gms.maps), which no registry here serves
 * and which needs Google's services on a phone. Only the members the app calls; it keeps what it is
 * given so that what the app put on the map can be seen. Not the real library.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(target, zoom);
    }
}
