package app.core

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * One callback serves two pickers, selected by kind. Kind 0 turns a picked index into an alert
 * distance that is stored in state and prefs. Any other kind stores a channel, retunes
 * HelpNotifier and sets state to false.
 */
class SelectionCallback(private val data: Any, private val state: MutableState<Any?>, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                val index = value as Int
                // The index selects from the options list, e.g. options [100, 300, 500] with index
                // 1 stores 300.
                val options = data as List<Number>
                (state as MutableIntState).intValue = options[index].toInt(); AppUpdater.prefs.edit().putInt("alert_dist", options[index].toInt()).apply()
            }
            else -> {
                // In this branch, data holds the channel state and state is the flag that is reset
                // afterwards.
                val channel = value as String
                (data as MutableState<Any?>).value = channel; HelpNotifier.tuneChannel(channel); state.value = false
            }
        }
    }
}
