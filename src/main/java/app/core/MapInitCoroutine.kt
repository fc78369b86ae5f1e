package app.core

import net.prinobex.supermap.MainActivity

suspend fun mapInit(dataSource: H.f0, activity: MainActivity) {
    // Assignment replaces any earlier area-click handler instead of adding another.
    activity.mapCtl.onAreaClick = SettingsUpdater(dataSource, 8)
}
