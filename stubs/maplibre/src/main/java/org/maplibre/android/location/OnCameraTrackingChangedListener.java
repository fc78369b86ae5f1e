/* Stand-in for MapLibre's camera-tracking listener (the native renderer cannot load on the JVM). */
package org.maplibre.android.location;

public interface OnCameraTrackingChangedListener {
    void onCameraTrackingDismissed();

    void onCameraTrackingChanged(int currentMode);
}
