package app.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import net.prinobex.supermap.MainActivity;
import kotlin.jvm.functions.Function2;

		public final class ActivityInvokeAction implements Function2 {
			public final MainActivity activity;
			public final Function0 callback;
			public final long id;

			public final Function2 source;
			public final int flags;
			public final int startPage;

			/**
			 * content is stored as source and cast back to P.a on invoke. startPage goes last to
			 * FabButton.
			 */
			public ActivityInvokeAction(MainActivity activity, Function0 callback, long id, Function2 content, int flags, int startPage) {
				this.activity = activity;
				this.callback = callback;
				this.id = id;
				this.source = content;
				this.flags = flags;
				this.startPage = startPage;
			}

			@Override
			public final Object invoke(Object a, Object b) {
				Composer c = (Composer) a;
				// Only unboxed. A null argument throws.
				int i = ((Integer) b).intValue();
				int tab = MainActivity.DEFAULT_TAB;
				// Bit 0 is always set in the flags passed on.
				int changed = RecomposeScopeImplKt.updateChangedFlags(flags | 1);
				int startPage = this.startPage;
				Function2 middleContent = source;
				activity.RoundButton(callback, id, middleContent, c, changed, startPage);
				return Unit.INSTANCE;
			}
		}
