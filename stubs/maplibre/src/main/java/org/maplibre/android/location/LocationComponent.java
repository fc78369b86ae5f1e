/*
 * Stand-in for MapLibre's location component (the native renderer cannot load on the JVM). It
 * keeps the last fix pushed in, and while a tracking camera mode is set it moves the map's camera
 * to each fix. Like the real one, it must be activated before its modes or fixes are used.
 */
package org.maplibre.android.location;

import android.location.Location;
import java.util.ArrayList;
import java.util.List;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.location.modes.CameraMode;
import org.maplibre.android.location.modes.RenderMode;
import org.maplibre.android.maps.MapLibreMap;

public class LocationComponent {
    private final MapLibreMap map;
    private final List<OnCameraTrackingChangedListener> trackingListeners = new ArrayList<>();
    private LocationComponentActivationOptions activation;
    private boolean enabled;
    private int renderMode = RenderMode.NORMAL;
    private int cameraMode = CameraMode.NONE;
    private Location lastLocation;

    public LocationComponent(MapLibreMap map) { this.map = map; }

    public void activateLocationComponent(LocationComponentActivationOptions options) { activation = options; }

    public boolean isLocationComponentActivated() { return activation != null; }

    public boolean isLocationComponentEnabled() { return enabled; }

    public void setLocationComponentEnabled(boolean on) { checkActivated(); enabled = on; }

    public int getRenderMode() { return renderMode; }

    public void setRenderMode(int mode) { checkActivated(); renderMode = mode; }

    public int getCameraMode() { return cameraMode; }

    public void setCameraMode(int mode) {
        checkActivated();
        cameraMode = mode;
        for (OnCameraTrackingChangedListener l : new ArrayList<>(trackingListeners)) l.onCameraTrackingChanged(mode);
        follow();
    }

    public void addOnCameraTrackingChangedListener(OnCameraTrackingChangedListener listener) {
        trackingListeners.add(listener);
    }

    public void forceLocationUpdate(Location location) {
        checkActivated();
        lastLocation = location;
        follow();
    }

    public Location getLastKnownLocation() { return lastLocation; }

    /** A user's pan ends tracking, as the real component does when it manages gestures. */
    public void onUserPan() {
        if (activation == null || cameraMode == CameraMode.NONE) return;
        cameraMode = CameraMode.NONE;
        for (OnCameraTrackingChangedListener l : new ArrayList<>(trackingListeners)) l.onCameraTrackingDismissed();
    }

    private void follow() {
        if (enabled && cameraMode != CameraMode.NONE && lastLocation != null) {
            map.moveTarget(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
        }
    }

    private void checkActivated() {
        if (activation == null) throw new IllegalStateException("LocationComponent is not activated");
    }
}
