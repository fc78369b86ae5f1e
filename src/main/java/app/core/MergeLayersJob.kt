/*
 * Combines two layer maps and passes the result to the map controller. On duplicate keys the entry
 * from layersB wins, while key order starts with layersA.
 */
package app.core

import androidx.compose.runtime.State
import net.prinobex.supermap.MainActivity

class MergeLayersJob(
    private val activity: MainActivity,
    private val layersA: State<Map<Long, Hazard>>, private val layersB: State<Map<Long, Hazard>>,
) {
    suspend fun run() {
            val mapctl = activity.mapCtl
            val merged = LinkedHashMap(layersA.value)
            merged.putAll(layersB.value)
            mapctl.showHazards(merged)
    }
}
