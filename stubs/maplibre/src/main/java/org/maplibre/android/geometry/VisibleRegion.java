/* Stand-in for MapLibre's VisibleRegion (the native renderer cannot load on the JVM). */
package org.maplibre.android.geometry;

public class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds bounds) { latLngBounds = bounds; }
}
