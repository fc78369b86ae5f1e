package app.core;

import kotlin.Unit;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import net.prinobex.supermap.MainActivity;
import kotlin.jvm.functions.Function2;

		/**
		 * Re-invokes StatusBadge with the captured state and page. The second argument is ignored.
		 */
		public final class MainScreenAction implements Function2 {
			public final MainActivity activity;
			public final ConnectionState state;
			public final int startPage;
			public final int flags;

			public MainScreenAction(MainActivity activity, ConnectionState state, int startPage, int flags) {
				this.activity = activity;
				this.state = state;
				this.startPage = startPage;
				this.flags = flags;
			}

			@Override
			public final Object invoke(Object a, Object b) {
				Composer c = (Composer) a;
				int i = MainActivity.DEFAULT_TAB;
				// Bit 0 is always set in the flags passed on.
				int changed = RecomposeScopeImplKt.updateChangedFlags(flags | 1);
				activity.StatusChip(state, startPage, c, changed);
				return Unit.INSTANCE;
			}
		}
