/*
 * Installs a SettingsUpdater of kind 8 as the map's area-click handler.
 */
package app.core

import androidx.compose.runtime.MutableState
import net.prinobex.supermap.MainActivity

suspend fun mapInit(dataSource: MutableState<Any?>, activity: MainActivity) {
    activity.mapCtl.onAreaClick = SettingsUpdater(dataSource, 8)
}
