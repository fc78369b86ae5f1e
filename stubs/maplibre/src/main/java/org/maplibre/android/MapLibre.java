/*
 * Stand-in for MapLibre's engine entry point. MapLibre's native renderer cannot load on the JVM,
 * so this plain class only remembers the application context.
 */
package org.maplibre.android;

import android.content.Context;

public final class MapLibre {
    private static MapLibre instance;
    private final Context context;

    private MapLibre(Context context) { this.context = context; }

    public static synchronized MapLibre getInstance(Context context) {
        if (instance == null) instance = new MapLibre(context.getApplicationContext());
        return instance;
    }
}
