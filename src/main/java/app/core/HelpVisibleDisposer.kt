package app.core

import androidx.compose.runtime.DisposableEffectResult

/** Ends what PermissionEffect kind 0 started: the chat is no longer on screen. */
class HelpVisibleDisposer : DisposableEffectResult {
    override fun dispose() {
        HelpNotifier.chatVisible = false
    }
}
