package app.core

import androidx.compose.runtime.MutableState

/**
 * Stores the chosen voice name in state and in the voice pref.
 */
class VoiceSelectionAction(private val voiceName: String, private val voiceState: MutableState<String>, private val kind: Int) :
    () -> Unit {
    override fun invoke() {
        when (kind) {
            // Both kind branches do the same thing. apply() writes the pref asynchronously, while
            // the state change takes effect at once.
            0 -> { voiceState.value = voiceName; AppUpdater.prefs.edit().putString("voice", voiceName).apply() }
            else -> { voiceState.value = voiceName; AppUpdater.prefs.edit().putString("voice", voiceName).apply() }
        }
    }
}
