/* Stand-in for MapLibre's LineLayer (the native renderer cannot load on the JVM). */
package org.maplibre.android.style.layers;

public class LineLayer extends Layer {
    public LineLayer(String id, String sourceId) { super(id, sourceId); }

    public LineLayer withProperties(PropertyValue<?>... values) {
        put(values);
        return this;
    }
}
