// Stand-in for Google Maps (Google Play services), which needs Play services on the device: it
// keeps markers and the camera, and shows the markers' titles as plain text.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
