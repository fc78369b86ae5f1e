/*
 * Captures the arguments of one MainActivity.RoundButton call so that invoke, given a Composer,
 * repeats that call with them unchanged.
 */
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
			public final long color;

			public final Function2 content;
			public final int flags;
			public final int defaults;

			/**
			 * content is handed back to RoundButton on invoke. defaults, the default-argument mask,
			 * goes last.
			 */
			public ActivityInvokeAction(MainActivity activity, Function0 callback, long color, Function2 content, int flags, int defaults) {
				this.activity = activity;
				this.callback = callback;
				this.color = color;
				this.content = content;
				this.flags = flags;
				this.defaults = defaults;
			}

			@Override
			public final Object invoke(Object a, Object b) {
				// The first argument must be a Composer and the second an Integer; the Integer's
				// value is read and discarded.
				Composer c = (Composer) a;
				((Integer) b).intValue();
				// Only the captured flags, with bit 0 set, reach RoundButton; the incoming Integer
				// plays no part in them.
				int changed = RecomposeScopeImplKt.updateChangedFlags(flags | 1);
				activity.RoundButton(callback, color, content, c, changed, defaults);
				return Unit.INSTANCE;
			}
		}
