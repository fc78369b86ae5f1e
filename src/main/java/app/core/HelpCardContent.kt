/*
 * Draws the body of a help card inside a Compose column: a heading with the requester's name, a
 * line with the request kind and distance, and two equal buttons. The navigate button runs
 * ActionRunner with mode 6, and the outlined button runs HelpActionCallback with mode 1. Both
 * click handlers are kept in composer memory, so they are only rebuilt when their inputs change.
 */
package app.core

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import app.util.Formats.formatDistance
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class HelpCardContent(
	private val req: Help,
	private val dist: Int,
	private val ctx: Context,
) : (ColumnScope, Composer, Int) -> Unit {
	override fun invoke(column: ColumnScope, composer: Composer, changed: Int) {
		// When changed masked with 0x11 equals 16 and composer.skipping holds, only skipToGroupEnd runs
		// and neither text nor buttons are emitted.
		if ((changed and 0x11) == 16 && composer.skipping) {
			composer.skipToGroupEnd()
		} else {
			val str = "🚗 Вы едете к ${req.name}"
			val c = Color.White
			Text(
				str,
				null,
				c,
				18.sp,
				null,
				FontWeight.Medium,
				null,
				0,
				null,
				null,
				0,
				0,
				false,
				0,
				0,
				null,
				null,
				composer,
				200064,
				0,
				131026
			)
			// If formatDistance returns an empty string, ifEmpty makes it null and listOfNotNull
			// drops it, so no trailing " · " appears; otherwise the result reads like "Просит X ·
			// 2 км".
			Text(
				listOfNotNull("Просит ${req.displayKind}", formatDistance(dist).ifEmpty { null }).joinToString(" · "),
				null,
				c,
				15.sp,
				null,
				null,
				null,
				0,
				null,
				null,
				0,
				0,
				false,
				0,
				0,
				null,
				null,
				composer,
				3456,
				0,
				0x1FFF2
			)
			Row(Modifier.fillMaxWidth().padding(top = 10.dp), Arrangement.spacedBy(10.dp), composer) {
				// Each remembered handler sits in its own replace group with its own key, so the
				// two cached values don't take each other's slot.
				composer.startReplaceGroup(429078001)
				// Both ctx and req are compared because ActionRunner uses both; if either changes,
				// the cached handler would point at stale objects.
				val argsChanged = composer.changedInstance(ctx) or composer.changedInstance(req)
				var action = composer.rememberedValue()
				val empty = Composer.Empty
				// Built anew only when ctx or req changed or nothing is cached yet; otherwise the
				// remembered instance is reused.
				if (argsChanged || action === empty) {
					action = ActionRunner(ctx, 6, req)
					composer.updateRememberedValue(action)
				}
				@Suppress("UNCHECKED_CAST")
				val onAction = action as () -> Unit
				composer.endReplaceGroup()
				// Both buttons get weight 1f, so after the 10 dp gap they split the row width
				// evenly.
				val weighted = Modifier.weight(1f)
				val buttonHeight = 48.dp
				Button(onAction, weighted.height(buttonHeight), false, null, null, null, null, null, null, ButtonRenderer.navigatorButton, composer, 805306368, 508)
				composer.startReplaceGroup(429085186)
				// Only req is compared here because the unreply handler is built from req alone.
				val reqChanged = composer.changedInstance(req)
				var unreply = composer.rememberedValue()
				if (reqChanged || unreply === empty) {
					unreply = HelpActionCallback(req, 1)
					composer.updateRememberedValue(unreply)
				}
				@Suppress("UNCHECKED_CAST")
				val onUnreply = unreply as () -> Unit
				composer.endReplaceGroup()
				OutlinedButton(onUnreply, Modifier.weight(1f).height(buttonHeight), false, null, null, null, null, null, null, ButtonRenderer.cannotButton, composer, 805306368)
			}
		}
	}
}
