/*
 * Stand-in for MapLibre's Projection (the native renderer cannot load on the JVM): Web Mercator
 * with 512-pixel tiles, the camera target at the centre of the view, no rotation or tilt.
 */
package org.maplibre.android.maps;

import android.graphics.PointF;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.geometry.VisibleRegion;

/**
 * Maps points from the camera target and zoom alone, ignoring the bearing, tilt and padding that
 * MapLibre's native projection applies. The visible region carries only bounds, not MapLibre's
 * four corner points.
 */
public class Projection {
    private final MapLibreMap map;

    Projection(MapLibreMap map) { this.map = map; }

    public PointF toScreenLocation(LatLng ll) {
        CameraPosition c = map.getCameraPosition();
        double world = 512 * Math.pow(2, c.zoom);
        double x = (mercX(ll.getLongitude()) - mercX(c.target.getLongitude())) * world;
        double y = (mercY(ll.getLatitude()) - mercY(c.target.getLatitude())) * world;
        return new PointF((float) (x + map.width() / 2.0), (float) (y + map.height() / 2.0));
    }

    public LatLng fromScreenLocation(PointF p) {
        CameraPosition c = map.getCameraPosition();
        double world = 512 * Math.pow(2, c.zoom);
        double mx = mercX(c.target.getLongitude()) + (p.x - map.width() / 2.0) / world;
        double my = mercY(c.target.getLatitude()) + (p.y - map.height() / 2.0) / world;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
        return new LatLng(lat, mx * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nw = fromScreenLocation(new PointF(0, 0));
        LatLng se = fromScreenLocation(new PointF(map.width(), map.height()));
        return new VisibleRegion(new LatLngBounds(nw.getLatitude(), se.getLongitude(), se.getLatitude(), nw.getLongitude()));
    }

    private static double mercX(double lon) { return (lon + 180) / 360; }

    private static double mercY(double lat) {
        double s = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }
}
