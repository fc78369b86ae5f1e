/*
 * Pushes the latest location into the map's location component. It does nothing while no location,
 * map or style is ready, and it ignores any exception from the update.
 */
package app.core

import android.location.Location
import androidx.compose.runtime.State
import net.prinobex.supermap.MainActivity

class ForceLocationJob(private val location: State<Location?>, private val activity: MainActivity) {
    suspend fun run() {
            val l = location.value ?: return
            val mapctl = activity.mapCtl
            val map = mapctl.mapLibre
            if (map != null && mapctl.style != null) {
                try {
                    map.locationComponent.forceLocationUpdate(l)
                } catch (_: Exception) {
                }
        }
    }
}
