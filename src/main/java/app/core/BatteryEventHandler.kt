/*
 * Handles a help request id by dropping it from the pending ids and, if that request is still
 * known, posting a notice with its kind and distance.
 */
package app.core

import app.util.Formats

// Ключ элемента списка
val itemKey: (KeyedItem) -> Any? = { it.key }

class BatteryEventHandler {
    fun handle(requestId: Long) {
        // Убираем id из ожидающих (только первое вхождение)
        HelpNotifier.pendingIds.value = HelpNotifier.pendingIds.value - requestId

        val request = HelpNotifier.helpRequests.value[requestId]
        // An unknown id is still removed from pending but shows nothing.
        if (request != null) {
            val what = request.displayKind
            val distance = Formats.formatDistance(HelpNotifier.distanceToMeters(request.lat, request.lon))
            AppState.notify("🔋 ${request.name} просит $what · $distance", null)
        }
    }
}
