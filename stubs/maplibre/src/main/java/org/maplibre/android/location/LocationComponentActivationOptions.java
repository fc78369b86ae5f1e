/* Stand-in for MapLibre's location activation options (the native renderer cannot load on the JVM). */
package org.maplibre.android.location;

import android.content.Context;
import org.maplibre.android.maps.Style;

/**
 * Keeps only the style, the puck options and the default-engine flag. The builder ignores the
 * Context it is given, which MapLibre's activation options keep.
 */
public class LocationComponentActivationOptions {
    public final Style style;
    public final LocationComponentOptions options;
    public final boolean useDefaultLocationEngine;

    LocationComponentActivationOptions(Style style, LocationComponentOptions options, boolean engine) {
        this.style = style;
        this.options = options;
        this.useDefaultLocationEngine = engine;
    }

    public static Builder builder(Context context, Style style) { return new Builder(style); }

    public static class Builder {
        private final Style style;
        private LocationComponentOptions options;
        private boolean engine = true;

        Builder(Style style) { this.style = style; }

        public Builder locationComponentOptions(LocationComponentOptions o) { options = o; return this; }

        public Builder useDefaultLocationEngine(boolean use) { engine = use; return this; }

        public LocationComponentActivationOptions build() {
            return new LocationComponentActivationOptions(style, options, engine);
        }
    }
}
