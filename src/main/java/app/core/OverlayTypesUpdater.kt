package app.core

import androidx.compose.runtime.MutableState
import net.prinobex.supermap.MainActivity

class OverlayTypesUpdater(
    private val offset: Int,
    private val filter: HazardType,
    private val typesState: MutableState<List<String>>,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        var types = typesState.value
        // A non-negative offset removes the filter unless that would empty the list; a negative
        // offset adds it.
        if (offset >= 0 && types.size > 1) {
            types = types - filter.id
        } else if (offset < 0) {
            // At most three types: the oldest one is dropped before adding a new one
            types = if (types.size >= 3) types.drop(1) + filter.id else types + filter.id
        }
        typesState.value = types
        val currentTypes = typesState.value
        // Saved as comma-joined ids, e.g. [ice, fog] becomes "ice,fog".
        val serialized = currentTypes.take(3).joinToString(",")
        AppUpdater.prefs.edit().putString("overlay_types", serialized).apply()
        MainActivity.bumpRefresh(activity)
    }
}
