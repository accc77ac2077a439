// Stand-in for Google Maps (Google Play services), which needs Play services on the device: it
// keeps markers and the camera, and shows the markers' titles as plain text.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
