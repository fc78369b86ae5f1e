package app.core;

import H.d_2;
import H.q_2;
import net.prinobex.supermap.MainActivity;
import z2.e_2;

		public final class ActivityCallAction2 implements e_2 {
			public final MainActivity activity;
			public final long id;

			public final z2.f_2 callback;
			public final int flags;

			/**
			 * The content is stored in the callback field and cast back to P.a on invoke.
			 */
			public ActivityCallAction2(MainActivity activity, long id, P.a content, int flags) {
				this.activity = activity;
				this.id = id;
				this.callback = content;
				this.flags = flags;
			}

			@Override
			public final Object invoke(Object a, Object b) {
				q_2 c = (q_2) a;
				// Only unboxed. A null or non-Integer argument throws.
				int i = ((Integer) b).intValue();
				int tab = MainActivity.DEFAULT_TAB;
				// Bit 0 is always set in the flags passed on.
				int changed = d_2.Z(this.flags | 1);
				P.a content = (P.a) this.callback;
				activity.SectionCard(id, content, c, changed);
				return m2.n_2.a;
			}
		}
