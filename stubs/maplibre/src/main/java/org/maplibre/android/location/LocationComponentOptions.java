/* Stand-in for MapLibre's location puck options (the native renderer cannot load on the JVM). */
package org.maplibre.android.location;

import android.content.Context;

/**
 * Keeps only two of MapLibre's many puck options. The builder ignores the Context that MapLibre
 * reads its default puck styling from.
 */
public class LocationComponentOptions {
    public final boolean trackingGesturesManagement;
    public final float accuracyAlpha;

    LocationComponentOptions(boolean trackingGesturesManagement, float accuracyAlpha) {
        this.trackingGesturesManagement = trackingGesturesManagement;
        this.accuracyAlpha = accuracyAlpha;
    }

    public static Builder builder(Context context) { return new Builder(); }

    public static class Builder {
        private boolean gestures;
        private float alpha = 0.15f;

        public Builder trackingGesturesManagement(boolean on) { gestures = on; return this; }

        public Builder accuracyAlpha(float a) { alpha = a; return this; }

        public LocationComponentOptions build() { return new LocationComponentOptions(gestures, alpha); }
    }
}
