package app.core

import androidx.compose.runtime.Composer

/**
 * Compose content lambda for the resend-code label. It shows either the resend prompt or a
 * countdown in seconds.
 */
class ResendCodeLabel(private val secondsLeft: Long) : (Any, Any, Any) -> Unit {
    override fun invoke(scope: Any, composerArg: Any, changed: Any) {
        val composer = composerArg as Composer
        // Skip recomposition when nothing changed
        if (((changed as Number).toInt() and 17) != 16 || !composer.skipping) {
            // secondsLeft of zero or below shows the plain prompt, and 42 shows the countdown text
            // with 42.
            Text(
                if (secondsLeft <= 0L) "Отправить код ещё раз"
                else "Отправить ещё раз через $secondsLeft с",
                null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 0, 0, 131070
            )
        } else {
            composer.skipToGroupEnd()
        }
    }
}
