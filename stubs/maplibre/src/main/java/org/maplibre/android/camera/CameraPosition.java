/* Stand-in for MapLibre's CameraPosition (the native renderer cannot load on the JVM): target and zoom. */
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;

/**
 * Holds only target and zoom, whereas MapLibre's CameraPosition also carries bearing and tilt.
 */
public final class CameraPosition {
    public final LatLng target;
    public final double zoom;

    CameraPosition(LatLng target, double zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static class Builder {
        private LatLng target = new LatLng(0, 0);
        private double zoom;

        public Builder() {}

        public Builder(CameraPosition from) {
            target = from.target;
            zoom = from.zoom;
        }

        public Builder target(LatLng target) { this.target = target; return this; }

        public Builder zoom(double zoom) { this.zoom = zoom; return this; }

        public CameraPosition build() { return new CameraPosition(target, zoom); }
    }
}
