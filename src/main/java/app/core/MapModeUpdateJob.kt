/*
 * Updates the map's follow flag from the mode and switch, and restyles only on a change once the
 * map exists.
 */
package app.core

import net.prinobex.supermap.MainActivity

class MapModeUpdateJob(private val activity: MainActivity, private val mode: Int, private val enabled: Boolean)  {
    suspend fun run() {
            val mode = mode
            val en = enabled
            val mapctl = activity.mapCtl
            // Mode 0 uses the switch, mode 2 forces true, and any other mode gives false.
            val tab = if (mode == 0) en else if (mode == 2) true else false
            if (mapctl.followEnabled != tab) {
                mapctl.followEnabled=tab
                if (mapctl.mapLibre != null) {
                    mapctl.applyStyle(tab)
                }
            }
    }
}
