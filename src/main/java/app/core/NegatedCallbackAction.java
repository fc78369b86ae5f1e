package app.core;

import net.prinobex.supermap.MainActivity;

public final class NegatedCallbackAction implements z2.a {
	public final z2.c_2 callback;
	public final boolean negate;

	public NegatedCallbackAction(z2.c_2 callback, boolean negate) {
		this.callback = callback;
		this.negate = negate;
	}

	@Override
	public final Object invoke() {
		int i = MainActivity.DEFAULT_TAB;
		// Passes the inverse of negate, so true yields false and false yields true.
		this.callback.invoke(Boolean.valueOf(!this.negate));
		return m2.n_2.a;
	}
}
