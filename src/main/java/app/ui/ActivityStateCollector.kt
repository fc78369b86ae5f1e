package app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import net.prinobex.supermap.MainActivity

/**
 * The screen's collector of login requests (startBeaconJob): each request opens the login
 * screen, as MainActivity's own collector of AppState.loginRequests does.
 */
class ActivityStateCollector(val screen: MutableState<String>, val kind: Int, val activity: MainActivity) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        screen.value = "login"
    }
}
