/*
 * Updates the map's dark-style flag from the theme mode and the system's night mode, and restyles
 * only on a change once the map exists.
 */
package app.core

import net.prinobex.supermap.MainActivity

class MapModeUpdateJob(private val activity: MainActivity, private val mode: Int, private val darkSystem: Boolean)  {
    suspend fun run() {
            val mapctl = activity.mapCtl
            // Mode 0 follows the system, mode 2 forces dark, and any other mode gives light.
            val dark = if (mode == 0) darkSystem else mode == 2
            if (mapctl.darkStyle != dark) {
                mapctl.darkStyle=dark
                if (mapctl.mapLibre != null) {
                    mapctl.applyStyle(dark)
                }
            }
    }
}
