/* Stand-in for MapLibre's location render modes (the native renderer cannot load on the JVM). */
package org.maplibre.android.location.modes;

public final class RenderMode {
    public static final int NORMAL = 0;
    public static final int COMPASS = 1;
    public static final int GPS = 2;

    private RenderMode() {}
}
