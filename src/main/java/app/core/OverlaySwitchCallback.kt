/*
 * Handles a Compose switch toggle. It stores the new Boolean in state, saves it under
 * "overlay_radio" when mode is 0 or "overlay_on" for any other mode, then calls
 * MainActivity.bumpRefresh.
 */
package app.core

import androidx.compose.runtime.MutableState
import net.prinobex.supermap.MainActivity

class OverlaySwitchCallback(
	private val state: MutableState<Boolean>,
	private val ctx: MainActivity,
	private val mode: Int,
) : (Any?) -> Unit {
	override fun invoke(obj: Any?) {
		// The caller must pass a Boolean; any other value makes this cast throw.
		val on = (obj as Boolean)
		when (mode) {
			0 -> {
				state.value = on
				// apply() queues the SharedPreferences write in the background, so the refresh
				// below does not wait for it.
				AppPrefs.sp.edit().putBoolean("overlay_radio", on).apply()
				MainActivity.bumpRefresh(ctx)
				return Unit
			}
			else -> {
				state.value = on
				AppPrefs.sp.edit().putBoolean("overlay_on", on).apply()
				MainActivity.bumpRefresh(ctx)
				return Unit
			}
		}
	}
}
