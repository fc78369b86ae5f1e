/*
 * Lets Compose rerun one MainActivity.StatusChip call from a Composer alone, using the fields
 * fixed at construction.
 */
package app.core;

import kotlin.Unit;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import net.prinobex.supermap.MainActivity;
import kotlin.jvm.functions.Function2;

		/**
		 * Re-invokes StatusChip with the captured state and online count. The second argument is ignored.
		 */
		public final class MainScreenAction implements Function2 {
			public final MainActivity activity;
			public final ConnectionState state;
			public final int online;
			public final int flags;

			public MainScreenAction(MainActivity activity, ConnectionState state, int online, int flags) {
				this.activity = activity;
				this.state = state;
				this.online = online;
				this.flags = flags;
			}

			@Override
			public final Object invoke(Object a, Object b) {
				Composer c = (Composer) a;
				// Bit 0 is forced on in the captured flags before
				// RecomposeScopeImplKt.updateChangedFlags adjusts them; unlike the other actions
				// here, the second argument is not even cast.
				int changed = RecomposeScopeImplKt.updateChangedFlags(flags | 1);
				activity.StatusChip(state, online, c, changed);
				return Unit.INSTANCE;
			}
		}
