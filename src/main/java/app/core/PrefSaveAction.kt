/*
 * Stores a picked value in both a Compose int state and shared preferences, then refreshes the
 * activity. The key written depends on which constructor built it, since both take the same two
 * types in swapped order.
 */
package app.core

import androidx.compose.runtime.MutableIntState
import androidx.core.content.edit
import net.prinobex.supermap.MainActivity

class PrefSaveAction : (Int) -> Unit {
    val kind: Int
    val state: MutableIntState
    val activity: MainActivity

    constructor(state: MutableIntState, activity: MainActivity) {
        kind = 1
        this.state = state
        this.activity = activity
    }

    constructor(activity: MainActivity, state: MutableIntState) {
        kind = 0
        this.activity = activity
        this.state = state
    }

    /**
     * Kind 0 raises refreshCounter directly, while kind 1 goes through MainActivity.bumpRefresh.
     */
    override fun invoke(it: Int) {
        when (kind) {
            0 -> {
                state.intValue = it
                AppPrefs.sp.edit { putInt("map_theme", it) }
                val counter = activity.refreshCounter
                counter.intValue = counter.intValue + 1
            }
            else -> {
                state.intValue = it
                AppPrefs.sp.edit { putInt("overlay_size", it) }
                MainActivity.bumpRefresh(activity)
            }
        }
    }

}
