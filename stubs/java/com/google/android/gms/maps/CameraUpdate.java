// Stand-in for Google Maps (Google Play services), which needs Play services on the device: it
// keeps markers and the camera, and shows the markers' titles as plain text.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
