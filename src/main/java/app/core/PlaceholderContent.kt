/*
 * Compose content lambdas that draw one of two fixed texts in the muted colour, chosen by kind.
 * Kind 0 draws a padded, full-width, centred message, and any other value draws a plain label. The
 * two companion instances are the only ones created here, so callers share them instead of
 * building new ones each composition.
 */
package app.core

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.jvm.functions.Function3

class PlaceholderContent(private val kind: Int) : Function3<Any?, Composer, Int, Unit> {
    override fun invoke(scope: Any?, p2: Composer, p3: Int) {
        // When the change flags and the composer both allow skipping, the group is skipped and no
        // text is emitted.
        if ((p3 and 17) == 16 && p2.skipping) {
            p2.skipToGroupEnd()
        } else {
            when (kind) {
                0 -> {
                    val textColor = AppUtil.mutedColor
                    Text("Тишина в эфире. Скажите что-нибудь — удерживайте 🎙", Modifier.padding(24.dp).fillMaxWidth(), textColor, 0L, null, null, null, 0L, null, TextAlign.Center, 0L, 0, false, 0, 0, null, null, p2, 438, 0, 130552)
                }
                else -> {
                    val textColor = AppUtil.mutedColor
                    Text("Позже — пока только смотреть карту", null, textColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, p2, 390, 0, 131066)
                }
            }
        }
    }

    companion object {
        // Empty chat list item.
        @JvmField
        val chatPlaceholder = PlaceholderContent(0)

        // Label of the "later" text button.
        @JvmField
        val laterLabel = PlaceholderContent(1)
    }
}
