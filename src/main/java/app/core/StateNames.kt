package app.core

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.coroutineScope

// Other names under which the code reads the shared state, the preferences and the REST client.
typealias AppState = HazardClient
typealias Prefs = AppUpdater.Companion
typealias AppPrefs = AppUpdater.Companion
typealias ApiClient = SupermapApi

/** Элемент списка с ключом (для ключей списков). */
interface KeyedItem {
    val key: Any?
}

val ChatItem.channel get() = ch
val ChatItem.sender get() = from
val ChatItem.audioPath get() = audio

fun setBooleanState(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

/** Отправить код входа на почту (блокирует: вызывать на IO). */
suspend fun sendCode(email: String) = coroutineScope { EmailStartRequest(email)(this) }

fun hazardType(id: String): HazardType = HazardTypes.getHazardType(id)
