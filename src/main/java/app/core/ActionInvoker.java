package app.core;

import H.d_2;
import H.q_2;
import net.prinobex.supermap.MainActivity;
import z2.e_2;

 /**
  * Serves two call sites. Kind 0 calls SwitchRow on a MainActivity, and kind 1 calls
  * ScreensKt.ChannelItem with a T.o_2.
  */
 public final class ActionInvoker implements e_2 {
	public final int kind;

	public ActionInvoker(MainActivity activity, String title, boolean flag, z2.c_2 callback, int flags) {
		kind = 0;
		this.target = activity;
		this.title = title;
		this.flag = flag;
		this.callback = callback;
		this.flags = flags;
	}

	/**
	 * Parameter order differs from the first constructor. kind fixes the casts in invoke, so
	 * target and callback must match it.
	 */
	public ActionInvoker(int flags, T.o_2 target, String title, z2.a callback, boolean flag) {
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
				q_2 d = (q_2) b;
				c = (Integer) c;
				m2.n_2 unit = m2.n_2.a;
				int flagsVar = flags;
				int changed = d_2.Z(flagsVar | 1);
				((MainActivity) target).SwitchRow(title, flag, (z2.c_2) callback,d, changed);
				return unit;
			}
			default:
				q_2 d2 = (q_2) b;
				c = (Integer) c;
				m2.n_2 unit2 = m2.n_2.a;
				int flagsVar2 = flags;
				int changed2 = d_2.Z(flagsVar2 | 1);
				ScreensKt.ChannelItem(title, flag, (T.o_2) target,
									  (z2.a) callback, d2, changed2);
				return unit2;
		}
	}

	public final m2.c_2 callback;
	public final Object target;
	public final String title;
	public final int flags;
	public final boolean flag;

}
