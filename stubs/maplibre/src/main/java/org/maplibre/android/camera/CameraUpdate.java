/* Stand-in for MapLibre's CameraUpdate (the native renderer cannot load on the JVM). */
package org.maplibre.android.camera;

/** Turns the current camera into the next one. */
public interface CameraUpdate {
    CameraPosition apply(CameraPosition current);
}
