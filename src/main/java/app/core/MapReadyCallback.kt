package app.core

import android.view.Gravity
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.OnMapReadyCallback

/**
 * Sets up the map once it is ready. It stores the map on the controller, restores the last saved
 * camera centre at zoom 14, and places the compass and attribution. It then registers the click
 * and camera-idle listeners and applies a style that was chosen earlier.
 */
class MapReadyCallback(private val owner: MapController) : OnMapReadyCallback {
    override fun onMapReady(m: MapLibreMap) {
        owner.mapLibre = m
        // Latitude and longitude are saved as the raw bits of a Double in a Long pref. The given
        // defaults are used when nothing has been saved yet.
        m.cameraPosition = CameraPosition.Builder()
            .target(
                LatLng(
                    Double.fromBits(AppUpdater.prefs.getLong("last_lat", 53.9023.toBits())),
                    Double.fromBits(AppUpdater.prefs.getLong("last_lon", 27.5619.toBits()))
                )
            )
            .zoom(14.0)
            .build()
        m.uiSettings.apply {
            isCompassEnabled = true
            compassGravity = Gravity.END or Gravity.TOP
            // Margins run left, top, right, bottom in pixels, so the compass sits 84 dp below the
            // top and 14 dp in from the right edge.
            setCompassMargins(0, owner.dpToPx(84f), owner.dpToPx(14f), 0)
            isLogoEnabled = false
            attributionGravity = Gravity.START or Gravity.BOTTOM
            setAttributionMargins(owner.dpToPx(6f), 0, 0, owner.dpToPx(6f))
            isRotateGesturesEnabled = true
        }
        // The click listener gets this map so it can project tap points and query the rendered
        // features.
        m.addOnMapClickListener(MapClickListener(owner, m))
        m.addOnCameraIdleListener(CameraIdleListener(owner))
        // The style is applied here only if darkStyle was already set before the map became
        // ready.
        if (owner.darkStyle != null) owner.applyStyle(owner.darkStyle!!)
    }
}
