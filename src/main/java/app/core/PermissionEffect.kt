package app.core

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import net.prinobex.supermap.NavService
import app.core.HazardClient.navServiceRunning
import app.core.HazardClient.showToast

/**
 * Kind 0 marks the chat as visible; any other kind handles a microphone permission result.
 */
class PermissionEffect(val ctx: Context, val kind: Int) : (Any?) -> Any {
    override fun invoke(p1: Any?): Any {
        when (kind) {
            0 -> {
                HelpNotifier.chatVisible = true
                // Opening the chat clears the unread count and cancels notification 3.
                HelpNotifier.unreadCount.value = 0
                ctx.getSystemService(NotificationManager::class.java).cancel(3)
                return HelpVisibleDisposer()
            }
            else -> {
                if (p1 as Boolean) {
                    // The service gets a refresh action only while navServiceRunning is set.
                    if (navServiceRunning.value) {
                        ctx.startService(
                            Intent(
                                ctx,
                                NavService::class.java
                            ).setAction("refresh")
                        )
                    }
                    showToast("Микрофон разрешён — удерживайте 🎙 и говорите", null)
                }
                return Unit
            }
        }
    }
}
