/*
 * Wraps one UI action as a no-argument function: kind picks the branch in invoke, and first and
 * second are untyped operands that each branch casts to the types it expects, so a wrong pairing
 * throws ClassCastException only when the action runs. Branches stop navigation, finish login,
 * report a hazard, feed string callbacks, cancel help, open a map app or pass a Help on.
 */
package app.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import net.prinobex.supermap.MainActivity
import net.prinobex.supermap.NavService

class ActionRunner(val first: Any?, val kind: Int, val second: Any?) : () -> Unit {

    /**
     * Builds kind 1, with the screen state as first and the activity as second.
     */
    constructor(activity: MainActivity, screen: MutableState<String>) : this(screen, 1, activity)

    override fun invoke() {
        when (kind) {
            // STOP
            0 -> {
                val context = first as Context
                context.startService(Intent(context, NavService::class.java).setAction("stop"))
                (second as MainActivity).finishAndRemoveTask()
            }
            // Switches the screen to main, shows a toast and raises the activity's refreshCounter
            // by one.
            1 -> {
                (first as MutableState<String>).value = "main"
                AppState.showToast("Вы вошли. Удачной дороги!", null)
                val counter = (second as MainActivity).refreshCounter
                counter.intValue = counter.intValue + 1
            }
            2 -> {
                AppState.report((first as HazardType).id)
                (second as () -> Unit).invoke()
            }
            3 -> (first as (String) -> Unit).invoke((second as Int).toString())
            4 -> (first as (String) -> Unit).invoke(second as String)
            5 -> {
                HelpNotifier.cancelHelp((first as Help).id, false)
                (second as MutableState<Boolean>).value = false
            }
            // OPEN_MAPS
            6 -> {
                val point = second as Help
                val lat = point.lat
                val label = "${point.name}: ${point.displayKind}"
                val context = first as Context
                val lon = point.lon
                // The coordinates appear both as the location and in q with an encoded label, e.g.
                // 55.7 and 37.6 give geo:55.7,37.6?q=55.7,37.6(label).
                val uri = Uri.parse("geo:$lat,$lon?q=$lat,$lon(${Uri.encode(label)})")
                try {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, uri)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } catch (e: Exception) {
                    // Any failure to start a viewer, such as no app handling geo URIs, ends in
                    // this toast alone.
                    AppState.showToast(
                        "Нет приложения-навигатора: точка показана на карте SuperMap",
                        null
                    )
                }
            }
            else -> (first as (Help) -> Unit).invoke(second as Help)
        }
    }

}
