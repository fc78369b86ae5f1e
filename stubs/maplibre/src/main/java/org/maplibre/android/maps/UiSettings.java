/* Stand-in for MapLibre's UiSettings (the native renderer cannot load on the JVM): plain fields. */
package org.maplibre.android.maps;

/**
 * Values are only stored here; MapLibre's UiSettings also applies them to the map's compass, logo
 * and attribution views and its gestures.
 */
public class UiSettings {
    private boolean compassEnabled = true;
    private int compassGravity;
    private boolean logoEnabled = true;
    private int attributionGravity;
    private boolean rotateGesturesEnabled = true;
    private final int[] compassMargins = new int[4];
    private final int[] attributionMargins = new int[4];

    public boolean isCompassEnabled() { return compassEnabled; }

    public void setCompassEnabled(boolean on) { compassEnabled = on; }

    public int getCompassGravity() { return compassGravity; }

    public void setCompassGravity(int gravity) { compassGravity = gravity; }

    public boolean isLogoEnabled() { return logoEnabled; }

    public void setLogoEnabled(boolean on) { logoEnabled = on; }

    public int getAttributionGravity() { return attributionGravity; }

    public void setAttributionGravity(int gravity) { attributionGravity = gravity; }

    public boolean isRotateGesturesEnabled() { return rotateGesturesEnabled; }

    public void setRotateGesturesEnabled(boolean on) { rotateGesturesEnabled = on; }

    public void setCompassMargins(int left, int top, int right, int bottom) { set(compassMargins, left, top, right, bottom); }

    public void setAttributionMargins(int left, int top, int right, int bottom) { set(attributionMargins, left, top, right, bottom); }

    private static void set(int[] m, int... v) { System.arraycopy(v, 0, m, 0, 4); }
}
