/* Stand-in for MapLibre's SymbolLayer (the native renderer cannot load on the JVM). */
package org.maplibre.android.style.layers;

public class SymbolLayer extends Layer {
    public SymbolLayer(String id, String sourceId) { super(id, sourceId); }

    public SymbolLayer withProperties(PropertyValue<?>... values) {
        put(values);
        return this;
    }
}
