package app.core

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

/**
 * Function object whose behaviour and captured value type depend on kind.
 */
class UiLambda(val kind: Int, val captured: Any) : (Any?) -> Any {
    override fun invoke(p1: Any?): Any {
        val unit = Unit
        when (kind) {
            // Kind 0 is a predicate matching a pending report by the captured cid.
            0 -> return (p1 as PendingReport).cid == captured as String
            1 -> {
                p1 as Map<*, *>
                captured as MutableIntState
                // Kind 1 counts invocations in the captured int state; the map argument is only
                // type-checked.
                captured.intValue++
            }
            else -> {
                val origPagerIndicator = p1 as s.h_2
                val dropsState = captured as State<List<DropCard>>
                if (dropsState.value.isEmpty()) {
                    val item = G_2.h
                    val emptyType = s.g_2(0, null)
                    val leftMargin = I0.c_2(2, item)
                    val thumbColor = s.f_2(null, emptyType, P.a(-1010194746, leftMargin, true))
                    origPagerIndicator.a.a(1, thumbColor)
                }
                val drops = dropsState.value
                val thumbColor = s.f_2(
                    B.x_2(
                        StateFlowHolder(2),
                        18,
                        drops
                    ), B.Q_2(drops, 4),
                    P.a(-632812321, I0.c_2(1, drops), true)
                )
                origPagerIndicator.a.a(drops.size, thumbColor)
            }
        }
        return unit
    }
}
