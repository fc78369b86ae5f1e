/* Stand-in for MapLibre's LatLngBounds (the native renderer cannot load on the JVM): four edges. */
package org.maplibre.android.geometry;

public class LatLngBounds {
    public final double latitudeNorth;
    public final double longitudeEast;
    public final double latitudeSouth;
    public final double longitudeWest;

    public LatLngBounds(double north, double east, double south, double west) {
        latitudeNorth = north;
        longitudeEast = east;
        latitudeSouth = south;
        longitudeWest = west;
    }
}
