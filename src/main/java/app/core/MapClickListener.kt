package app.core

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

/**
 * Routes map taps by the feature under the tapped point. A help icon on the soc-icon layer goes to
 * onPointClick. Otherwise a hazard icon or fill goes to onAreaClick, by the feature's numeric id.
 */
class MapClickListener(private val owner: MapController, private val map: MapLibreMap) : MapLibreMap.OnMapClickListener {
    override fun onMapClick(ll: LatLng): Boolean {
        val screenPoint = map.projection.toScreenLocation(ll)
        // Only the topmost soc-icon feature is checked. If its kind is not help, or it has no id,
        // the tap falls through to the hazard layers.
        map.queryRenderedFeatures(screenPoint, "soc-icon").firstOrNull()?.let { f ->
            if (f.getStringProperty("kind") == "help") {
                f.getNumberProperty("id")?.toLong()?.let { owner.onPointClick(it); return true }
            }
        }
        // Returns false when no hazard feature with an id was hit, so the tap is left unconsumed.
        return map.queryRenderedFeatures(screenPoint, "hz-icon", "hz-fill").firstOrNull()?.getNumberProperty("id")
            ?.toLong()?.let { owner.onAreaClick(it); true } ?: false
    }
}
