/*
 * Fetches hazards inside the map's visible bounds on the IO dispatcher and replaces
 * HazardClient.localReports with them, keyed by id.
 */
package app.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.maplibre.android.maps.MapLibreMap

suspend fun loadVisibleItems(map: MapLibreMap) {
    // If the calling coroutine is cancelled during this 400 ms pause, nothing is fetched.
    delay(400)
    val b = map.projection.visibleRegion.latLngBounds
    val items = try {
        withContext(Dispatchers.IO) {
            HazardFetchCoroutine(
                vw = b.longitudeWest,
                vs = b.latitudeSouth,
                ve = b.longitudeEast,
                vn = b.latitudeNorth
            )
        }
    } catch (_: Exception) {
        // Any fetch failure is dropped silently, and localReports keeps its previous items.
        return
    }
    try {
        // Items that share an id collapse to the last one.
        HazardClient.localReports.value = items.associateBy { it.id }
    } catch (_: Exception) {
    }
}
