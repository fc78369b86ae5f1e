package app.core

import android.content.Context
import androidx.compose.foundation.layout.FillElement
import E.E2_2
import util.formatDistance

class HelpCardContent(
	private val req: Help,
	private val dist: Int,
	private val ctx: Context,
) : (r.v_2, H.q_2, Int) -> Unit {
	override fun invoke(column: r.v_2, composer: H.q_2, number: Int) {
		// When number masked with 0x11 equals 16 and composer.F() holds, only composer.U() runs
		// and neither text nor buttons are emitted.
		if ((number and 0x11) == 16 && composer.F()) {
			composer.U()
		} else {
			val str = "🚗 Вы едете к ${req.name}"
			val c = a0.v_2.c
			E2_2.b(
				str,
				null,
				c,
				N1.a.A(18),
				null,
				F0.l_2.n,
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
			E2_2.b(
				"Просит ${req.getDisplayKind()} · ${formatDistance(dist)}",
				null,
				c,
				N1.a.A(15),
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
			val fill: FillElement = androidx.compose.foundation.layout.c_2.a
			val spacing = 10f
			val rowModifier = androidx.compose.foundation.layout.a.j(fill, 0f, spacing, 0f, 0f, 13)
			val measurePolicy = r.O_2.a(r.i(spacing), T.b_2.r, composer, 6)
			val keyHash = composer.P_3
			val locals = composer.n()
			val materialized = T.a.d(composer, rowModifier)
			val constructor = r0.i.b
			if (composer.a !is H.e_2) {
				H.d_2.I()
				throw NullPointerException()
			} else {
				composer.d0()
				if (composer.O) {
					composer.m(constructor)
				} else {
					composer.m0()
				}
				H.d_2.W(composer, measurePolicy, r0.i.e)
				H.d_2.W(composer, locals, r0.i.d)
				val keyHashSetter = r0.i.f
				// The key hash is rewritten only when composer.O holds or the stored value
				// differs.
				if (composer.O || composer.P() != keyHash) {
					A.k_2.s(keyHash, composer, keyHash, keyHashSetter)
				}
				H.d_2.W(composer, materialized, r0.i.c)
				val rowScope = r.Q_2.a_2
				composer.Z(429078001)
				val changed = composer.i(ctx) or composer.i(req)
				var action = composer.P()
				val empty = H.m_2.a
				// Built anew only when ctx or req changed or nothing is cached yet; otherwise the
				// instance stored by j0 is reused.
				if (changed || action === empty) {
					action = HelpContextAction(ctx, 6, req)
					composer.j0(action)
				}
				@Suppress("UNCHECKED_CAST")
				val onAction = action as () -> Unit
				composer.r(false)
				val weighted = r.Q_2.a(rowScope)
				val buttonHeight = 48f
				// Both buttons use the same rowScope-derived modifier and height 48, so they match
				// in size.
				E.I1_2.b(onAction, androidx.compose.foundation.layout.c_2.d(weighted, buttonHeight), false, null, null, null, null, null, null, HelpCardSingletons.actionButtonContent, composer, 805306368, 508)
				composer.Z(429085186)
				val reqChanged = composer.i(req)
				var unreply = composer.P()
				// Same caching for the unreply callback, keyed on req alone because it does not
				// use ctx.
				if (reqChanged || unreply === empty) {
					unreply = HelpActionCallback(req, 1)
					composer.j0(unreply)
				}
				@Suppress("UNCHECKED_CAST")
				val onUnreply = unreply as () -> Unit
				composer.r(false)
				E.I1_2.f(onUnreply, androidx.compose.foundation.layout.c_2.d(r.Q_2.a(rowScope), buttonHeight), false, null, null, null, null, null, null, HelpCardSingletons.unreplyButtonContent, composer, 805306368)
				composer.r(true)
			}
		}
	}
}
