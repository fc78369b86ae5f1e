/*
 * Runs one action on a help request, chosen by mode: 0 cancels it through HelpNotifier, 1 sends a
 * help_unreply message, 2 dismisses it locally, and any other value replies.
 */
package app.core

import android.app.NotificationManager
import org.json.JSONObject

class HelpActionCallback(
	private val req: Help,
	private val mode: Int,
) : () -> Unit {
	override fun invoke() {
		when (mode) {
			0 -> HelpNotifier.cancelHelp(req.id, true)
			1 -> {
				val obj = JSONObject().put("t", "help_unreply").put("id", req.id)
				AppState.send(obj)
			}
			// The notification id for id 123456 is 123456 % 100000 + 1000 = 24456.
			2 -> {
				val id = req.id
				val dismissed = HelpNotifier.dismissedIds
				dismissed.value = dismissed.value + id
				// the notification id is derived from the request id
				AppState.appContext().getSystemService(NotificationManager::class.java).cancel((id % 100000).toInt() + 1000)
			}
			else -> HelpNotifier.replyToHelp(req.id)
		}
	}
}
