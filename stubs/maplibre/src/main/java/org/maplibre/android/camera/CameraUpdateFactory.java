/* Stand-in for MapLibre's CameraUpdateFactory (the native renderer cannot load on the JVM). */
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newLatLngZoom(LatLng target, double zoom) {
        return current -> new CameraPosition(target, zoom);
    }

    public static CameraUpdate zoomBy(double by) {
        return current -> new CameraPosition(current.target, current.zoom + by);
    }
}
