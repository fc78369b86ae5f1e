/* Stand-in for MapLibre's FillLayer (the native renderer cannot load on the JVM). */
package org.maplibre.android.style.layers;

public class FillLayer extends Layer {
    public FillLayer(String id, String sourceId) { super(id, sourceId); }

    public FillLayer withProperties(PropertyValue<?>... values) {
        put(values);
        return this;
    }
}
