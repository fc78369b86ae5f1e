/*
 * Stand-in for MapLibre's map object (the native renderer cannot load on the JVM). It keeps the
 * camera, the style and the listeners; camera changes report idle on the main looper, and
 * queryRenderedFeatures hit-tests the features of the named layers' sources through Projection.
 */
package org.maplibre.android.maps;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.location.LocationComponent;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.Geometry;
import org.maplibre.geojson.Point;
import org.maplibre.geojson.Polygon;

public class MapLibreMap {
    private static final double MIN_ZOOM = 0, MAX_ZOOM = 22;
    private final MapView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection(this);
    private final LocationComponent locationComponent = new LocationComponent(this);
    private final List<OnMapClickListener> clickListeners = new ArrayList<>();
    private final List<OnCameraIdleListener> idleListeners = new ArrayList<>();
    private CameraPosition camera = new CameraPosition.Builder().build();
    private Style style;
    private int styleRequest;
    private boolean idlePosted;

    MapLibreMap(MapView view) { this.view = view; }

    public CameraPosition getCameraPosition() { return camera; }

    public void setCameraPosition(CameraPosition position) {
        double zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        camera = new CameraPosition.Builder(position).zoom(zoom).build();
        cameraMoved();
    }

    /** Animations end at once here: the camera jumps to the result. */
    public void animateCamera(CameraUpdate update, int durationMs) { setCameraPosition(update.apply(camera)); }

    /** Moves the camera centre, keeping the zoom (used by location tracking). */
    public void moveTarget(LatLng target) { setCameraPosition(new CameraPosition.Builder(camera).target(target).build()); }

    public UiSettings getUiSettings() { return uiSettings; }

    public Projection getProjection() { return projection; }

    public LocationComponent getLocationComponent() { return locationComponent; }

    public Style getStyle() { return style; }

    public void addOnMapClickListener(OnMapClickListener l) { clickListeners.add(l); }

    public void addOnCameraIdleListener(OnCameraIdleListener l) { idleListeners.add(l); }

    /** Drops the current style; the new one loads on the main looper, unless it is not a style. */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        int request = ++styleRequest;
        style = null;
        JSONObject json = builder.parse();
        if (json == null) {
            Log.e("MapLibreMap", "style failed to load");
            return;
        }
        main.post(() -> {
            if (request != styleRequest) return;
            style = new Style(json);
            Integer background = style.backgroundColor();
            if (background != null) view.setBackgroundColor(background);
            callback.onStyleLoaded(style);
        });
    }

    /** Features of the named layers' sources drawn at the point, top layer first. */
    public List<Feature> queryRenderedFeatures(PointF point, String... layerIds) {
        List<Feature> out = new ArrayList<>();
        if (style == null) return out;
        float slop = 20 * view.getResources().getDisplayMetrics().density;
        List<Layer> layers = style.getLayers();
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            if (!Arrays.asList(layerIds).contains(layer.getId())) continue;
            Source source = style.getSource(layer.getSourceId());
            if (!(source instanceof GeoJsonSource)) continue;
            for (Feature f : ((GeoJsonSource) source).getFeatures()) {
                if (!out.contains(f) && hits(layer, f.geometry(), point, slop)) out.add(f);
            }
        }
        return out;
    }

    private boolean hits(Layer layer, Geometry g, PointF p, float slop) {
        if (g instanceof Point) {
            PointF s = screen((Point) g);
            return Math.hypot(s.x - p.x, s.y - p.y) <= slop;
        }
        if (!(g instanceof Polygon) || !(layer instanceof FillLayer)) return false;
        List<Point> ring = ((Polygon) g).coordinates().get(0);
        boolean inside = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            PointF a = screen(ring.get(i)), b = screen(ring.get(j));
            if ((a.y > p.y) != (b.y > p.y) && p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x) inside = !inside;
        }
        return inside;
    }

    private PointF screen(Point pt) { return projection.toScreenLocation(new LatLng(pt.latitude(), pt.longitude())); }

    int width() { return view.getWidth(); }

    int height() { return view.getHeight(); }

    /** A tap on the view, dispatched to the click listeners until one consumes it. */
    void click(PointF p) {
        LatLng ll = projection.fromScreenLocation(p);
        for (OnMapClickListener l : new ArrayList<>(clickListeners)) if (l.onMapClick(ll)) return;
    }

    /** A drag by the user: the map follows the finger and tracking ends. */
    void pan(float dx, float dy) {
        locationComponent.onUserPan();
        moveTarget(projection.fromScreenLocation(new PointF(width() / 2f - dx, height() / 2f - dy)));
    }

    private void cameraMoved() {
        if (idlePosted) return;
        idlePosted = true;
        main.post(() -> {
            idlePosted = false;
            for (OnCameraIdleListener l : new ArrayList<>(idleListeners)) l.onCameraIdle();
        });
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }
}
