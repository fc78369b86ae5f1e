package app.core;

import H.d_2;
import H.q_2;
import net.prinobex.supermap.MainActivity;
import z2.e_2;

		public final class ActivityInvokeAction implements e_2 {
			public final MainActivity activity;
			public final z2.a callback;
			public final long id;

			public final e_2 source;
			public final int flags;
			public final int startPage;

			/**
			 * content is stored as source and cast back to P.a on invoke. startPage goes last to
			 * FabButton.
			 */
			public ActivityInvokeAction(MainActivity activity, z2.a callback, long id, P.a content, int flags, int startPage) {
				this.activity = activity;
				this.callback = callback;
				this.id = id;
				this.source = content;
				this.flags = flags;
				this.startPage = startPage;
			}

			@Override
			public final Object invoke(Object a, Object b) {
				q_2 c = (q_2) a;
				// Only unboxed. A null argument throws.
				int i = ((Integer) b).intValue();
				int tab = MainActivity.DEFAULT_TAB;
				// Bit 0 is always set in the flags passed on.
				int changed = d_2.Z(flags | 1);
				int startPage = this.startPage;
				P.a middleContent = (P.a) source;
				activity.FabButton(callback, id, middleContent, c, changed, startPage);
				return m2.n_2.a;
			}
		}
