/*
 * Holds the color, content and flags of one MainActivity.Banner call; invoke casts its first
 * argument to Composer, makes that call again and returns Unit.
 */
package app.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import net.prinobex.supermap.MainActivity;
import kotlin.jvm.functions.Function2;

		public final class BannerCallAction implements Function2 {
			public final MainActivity activity;
			public final long color;

			public final Function3 content;
			public final int flags;

			/**
			 * The content is handed back to Banner on invoke.
			 */
			public BannerCallAction(MainActivity activity, long color, Function3 content, int flags) {
				this.activity = activity;
				this.color = color;
				this.content = content;
				this.flags = flags;
			}

			@Override
			public final Object invoke(Object a, Object b) {
				Composer c = (Composer) a;
				((Integer) b).intValue();
				// Bit 0 is ORed into the stored flags before the runtime adjusts them, so flags 2
				// reach it as 3.
				int changed = RecomposeScopeImplKt.updateChangedFlags(this.flags | 1);
				activity.Banner(color, content, c, changed);
				return Unit.INSTANCE;
			}
		}
