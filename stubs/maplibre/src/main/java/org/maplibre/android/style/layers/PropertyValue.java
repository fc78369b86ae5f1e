/* Stand-in for MapLibre's layer property (the native renderer cannot load on the JVM): a name and a value. */
package org.maplibre.android.style.layers;

public class PropertyValue<T> {
    public final String name;
    public final T value;

    public PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }
}
