/*
 * Wraps one composable call so Compose can run it again with the same arguments. Each constructor
 * captures the arguments of one call and fixes kind, and invoke receives a Composer and replays
 * that call. The shared target and callback fields hold different types per kind, so invoke casts
 * them back to the types the matching constructor stored.
 */
package app.core;

import androidx.compose.ui.Modifier;
import core.ScreensKt;
import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import net.prinobex.supermap.MainActivity;
import kotlin.jvm.functions.Function2;

 /**
  * Serves two call sites. Kind 0 calls SwitchRow on a MainActivity, and kind 1 calls
  * ScreensKt.ChannelItem with a Modifier.
  */
 public final class ActionInvoker implements Function2 {
	/**
	 * Set only by the constructors; any value other than 0 takes the ChannelItem branch in invoke.
	 */
	public final int kind;

	public ActionInvoker(MainActivity activity, String title, boolean flag, Function1 callback, int flags) {
		kind = 0;
		this.target = activity;
		this.title = title;
		this.flag = flag;
		this.callback = callback;
		this.flags = flags;
	}

	public ActionInvoker(int flags, Modifier target, String title, Function0 callback, boolean flag) {
		kind = 1;
		this.title = title;
		this.flag = flag;
		this.target = target;
		this.callback = callback;
		this.flags = flags;
	}

	@Override
	public final Object invoke(Object b, Object c) {
		switch (kind) {
			case 0: {
				// The first argument must be a Composer and the second an Integer; the Integer is
				// cast and otherwise unused, and any other type throws ClassCastException.
				Composer d = (Composer) b;
				c = (Integer) c;
				Unit unit = Unit.INSTANCE;
				int flagsVar = flags;
				// Bit 0 is ORed into the captured flags before
				// RecomposeScopeImplKt.updateChangedFlags, so flags 4 reach it as 5.
				int changed = RecomposeScopeImplKt.updateChangedFlags(flagsVar | 1);
				((MainActivity) target).SwitchRow(title, flag, (Function1) callback,d, changed);
				return unit;
			}
			default:
				Composer d2 = (Composer) b;
				c = (Integer) c;
				Unit unit2 = Unit.INSTANCE;
				int flagsVar2 = flags;
				int changed2 = RecomposeScopeImplKt.updateChangedFlags(flagsVar2 | 1);
				ScreensKt.ChannelItem(title, flag, (Modifier) target,
									  (Function0) callback, d2, changed2);
				return unit2;
		}
	}

	public final Function callback;
	public final Object target;
	public final String title;
	public final int flags;
	public final boolean flag;

}
