/*
 * When run as a suspend function with a coroutine scope, sets the activity's map point-click
 * handler to HelpMarkerClick(1).
 */
package app.core

import kotlinx.coroutines.CoroutineScope
import net.prinobex.supermap.MainActivity

class MapInitAction(val activity: MainActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.mapCtl.onPointClick = HelpMarkerClick(1)
    }
}
