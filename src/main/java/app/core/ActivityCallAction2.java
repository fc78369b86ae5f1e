package app.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import net.prinobex.supermap.MainActivity;
import kotlin.jvm.functions.Function2;

		public final class ActivityCallAction2 implements Function2 {
			public final MainActivity activity;
			public final long id;

			public final Function3 callback;
			public final int flags;

			/**
			 * The content is stored in the callback field and cast back to P.a on invoke.
			 */
			public ActivityCallAction2(MainActivity activity, long id, Function3 content, int flags) {
				this.activity = activity;
				this.id = id;
				this.callback = content;
				this.flags = flags;
			}

			@Override
			public final Object invoke(Object a, Object b) {
				Composer c = (Composer) a;
				// Only unboxed. A null or non-Integer argument throws.
				int i = ((Integer) b).intValue();
				int tab = MainActivity.DEFAULT_TAB;
				// Bit 0 is always set in the flags passed on.
				int changed = RecomposeScopeImplKt.updateChangedFlags(this.flags | 1);
				Function3 content = this.callback;
				activity.Banner(id, content, c, changed);
				return Unit.INSTANCE;
			}
		}
