/*
 * Stand-in for MapLibre's Style (the native renderer cannot load on the JVM). It holds the parsed
 * style JSON and the images, sources and layers the app adds, in the order added.
 */
package org.maplibre.android.maps;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.Source;

public class Style {
    private final JSONObject json;
    private final Map<String, Bitmap> images = new HashMap<>();
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final List<Layer> layers = new ArrayList<>();

    Style(JSONObject json) { this.json = json; }

    public String getName() { return json.optString("name"); }

    public void addImage(String name, Bitmap image) { images.put(name, image); }

    public void addSource(Source source) {
        if (sources.containsKey(source.getId())) throw new IllegalStateException("Source " + source.getId() + " already exists");
        sources.put(source.getId(), source);
    }

    public Source getSource(String id) { return sources.get(id); }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String id) { return (T) sources.get(id); }

    public void addLayer(Layer layer) {
        if (getLayer(layer.getId()) != null) throw new IllegalStateException("Layer " + layer.getId() + " already exists");
        layers.add(layer);
    }

    public Layer getLayer(String id) {
        for (Layer l : layers) if (l.getId().equals(id)) return l;
        return null;
    }

    /** Layers bottom to top. */
    public List<Layer> getLayers() { return layers; }

    /** The colour of the style's background layer, or null without one. */
    Integer backgroundColor() {
        JSONArray a = json.optJSONArray("layers");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject l = a.optJSONObject(i);
            if (l == null || !"background".equals(l.optString("type"))) continue;
            JSONObject paint = l.optJSONObject("paint");
            if (paint != null && paint.has("background-color")) return Color.parseColor(paint.optString("background-color"));
        }
        return null;
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {
        private String json;

        public Builder fromJson(String styleJson) { json = styleJson; return this; }

        /** Parses the style as the real loader would; a style that is not JSON version 8 fails. */
        JSONObject parse() {
            try {
                JSONObject o = new JSONObject(json);
                return o.optInt("version") == 8 ? o : null;
            } catch (JSONException | NullPointerException e) {
                return null;
            }
        }
    }
}
