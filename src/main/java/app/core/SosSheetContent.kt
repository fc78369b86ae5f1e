/*
 * Builds the bodies of two sheets in Compose, with kind choosing which one. In each branch
 * subject, payload and handler are cast to different types, so a mismatched set fails with a
 * ClassCastException during composition. Kind 0 lays out the hazard types three per row as
 * activity buttons, each wired through ActionRunner with its hazard and onHazardPicked, then adds
 * a help heading and a full-width button that runs onAsk. Any other kind shows the user's help
 * request and a status line built from the live driver response map and the request's responders.
 * It also shows a button that passes the request to HelpActionCallback and an outlined button
 * bound to the handler state.
 */
package app.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import app.util.Formats.formatDistance
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.functions.Function3
import net.prinobex.supermap.MainActivity

/**
 * kind 0: hazard sheet (subject = activity, payload = ask action, handler = hazard action).
 * Otherwise: help card body (subject = request, payload = driver responses, handler = state).
 */
class SosSheetContent(
    private val subject: Any?,
    private val payload: Any?,
    private val handler: Any?,
    private val kind: Int
) : Function3<ColumnScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: ColumnScope, p2: Composer, p3: Int) {
        // The body composes unless the change flags and the composer both allow skipping, in which
        // case the else branch skips the whole group.
        if ((p3 and 17) != 16 || !p2.skipping) {
            when (kind) {
                0 -> {
                    val activity = subject as MainActivity
                    val onAsk = payload as () -> Unit
                    val onHazardPicked = handler as () -> Unit
                    Column(Modifier.padding(horizontal = 14.dp).padding(bottom = 28.dp), p2) {
                        Text("Что на дороге?", null, Color.White, 20.sp, null, FontWeight.Medium, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, p2, 200070, 0, 131026)
                        Text("Отметка ставится там, где вы сейчас", null, ColorPalette.outlineColor, 14.sp, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, p2, 3462, 0, 131058)
                        Spacer(Modifier.height(12.dp), p2)
                        // chunked(3) splits the hazard list into rows of at most three. For
                        // example, seven hazards give rows of 3, 3 and 1. Every button has weight
                        // 1f, so a shorter last row gets wider buttons.
                        for (row in HazardTypes.hazardTypes.chunked(3)) {
                            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), p2) {
                                for (hazard in row) {
                                    val bg = Color(hazard.color)
                                    activity.ActionButton(hazard.emoji, hazard.title, bg, Modifier.weight(1f), ActionRunner(hazard, 2, onHazardPicked), p2, 0)
                                }
                            }
                            // A spacer follows every row, including the last, so the gap before
                            // the help heading is this 8dp plus the 6dp below.
                            Spacer(Modifier.height(8.dp), p2)
                        }
                        Spacer(Modifier.height(6.dp), p2)
                        Text("Нужна помощь?", null, Color.White, 18.sp, null, FontWeight.Medium, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, p2, 200070, 0, 131026)
                        Spacer(Modifier.height(8.dp), p2)
                        activity.ActionButton("🔋", "Попросить прикурить", AppUtil.accentColor, Modifier.fillMaxWidth(), onAsk, p2, 3126)
                    }
                }
                else -> {
                    val request = subject as Help
                    Text("🔋 Ваша просьба: " + request.displayKind, null, Color.White, 18.sp, null, FontWeight.Medium, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, p2, 200064, 0, 131026)
                    // The nearest driver by distance; the first one wins on ties.
                    val nearest = (payload as State<Map<*, Helper>>).value.values.minByOrNull { it.dist }
                    // Status precedence: the nearest driver and distance, then the list of
                    // responder names, then a hint to switch on the hazard lights. An empty
                    // response map leaves nearest null.
                    val status = if (nearest != null) {
                        "🚗 " + nearest.name + " едет к вам · " + formatDistance(nearest.dist)
                    } else if (request.responders.isNotEmpty()) {
                        "🚗 Откликнулись: " + request.responders.joinToString()
                    } else {
                        "Ждём отклика водителей рядом… Включите аварийку"
                    }
                    Text(status, null, Color.White, 15.sp, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, p2, 3456, 0, 131058)
                    Row(Modifier.fillMaxWidth().padding(top = 10.dp), Arrangement.spacedBy(10.dp), p2) {
                        val colors = buttonColors(AppUtil.buttonColor, 0L, p2, 14)
                        // HelpActionCallback gets the request and code 0, and the button label
                        // comes from the shared ButtonRenderer.helpedButton content.
                        Button(HelpActionCallback(request, 0), Modifier.weight(1f).height(48.dp), false, null, colors, null, null, null, null, ButtonRenderer.helpedButton, p2, 805306368, 492)
                        // Only this branch casts handler to MutableState, paired with code 17 in
                        // StateAction; for kind 0 the same argument has to be a () -> Unit.
                        OutlinedButton(StateAction(handler as MutableState<Any?>, 17), Modifier.weight(1f).height(48.dp), false, null, null, null, null, null, null, ButtonRenderer.cancelOutlinedButton, p2, 805306374)
                    }
                }
            }
        } else {
            p2.skipToGroupEnd()
        }
    }
}
