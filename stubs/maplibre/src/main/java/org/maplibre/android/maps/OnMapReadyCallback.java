/* Stand-in for MapLibre's map-ready callback (the native renderer cannot load on the JVM). */
package org.maplibre.android.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapLibreMap map);
}
