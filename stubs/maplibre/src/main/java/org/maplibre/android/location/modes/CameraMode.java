/* Stand-in for MapLibre's location camera modes (the native renderer cannot load on the JVM). */
package org.maplibre.android.location.modes;

public final class CameraMode {
    public static final int NONE = 0;
    public static final int TRACKING = 1;
    public static final int TRACKING_GPS = 2;

    private CameraMode() {}
}
