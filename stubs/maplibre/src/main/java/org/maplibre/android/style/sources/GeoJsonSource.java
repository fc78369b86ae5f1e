/*
 * Stand-in for MapLibre's GeoJSON source (the native renderer cannot load on the JVM): it keeps
 * the features last given, which the stand-in map hit-tests.
 */
package org.maplibre.android.style.sources;

import java.util.Collections;
import java.util.List;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

public class GeoJsonSource extends Source {
    private List<Feature> features = Collections.emptyList();

    public GeoJsonSource(String id) { super(id); }

    public void setGeoJson(FeatureCollection collection) {
        List<Feature> list = collection == null ? null : collection.features();
        features = list == null ? Collections.emptyList() : list;
    }

    public List<Feature> getFeatures() { return features; }
}
