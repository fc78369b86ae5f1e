package app.core;

import H.d_2;
import H.q_2;
import net.prinobex.supermap.MainActivity;
import z2.e_2;

		/**
		 * Re-invokes StatusBadge with the captured state and page. The second argument is ignored.
		 */
		public final class MainScreenAction implements e_2 {
			public final MainActivity activity;
			public final MutableState state;
			public final int startPage;
			public final int flags;

			public MainScreenAction(MainActivity activity, MutableState state, int startPage, int flags) {
				this.activity = activity;
				this.state = state;
				this.startPage = startPage;
				this.flags = flags;
			}

			@Override
			public final Object invoke(Object a, Object b) {
				q_2 c = (q_2) a;
				int i = MainActivity.DEFAULT_TAB;
				// Bit 0 is always set in the flags passed on.
				int changed = d_2.Z(flags | 1);
				activity.StatusBadge(state, startPage, c, changed);
				return m2.n_2.a;
			}
		}
