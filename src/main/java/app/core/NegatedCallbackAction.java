/*
 * Calls the callback with the opposite of the stored boolean each time it runs, so negate true
 * passes false and negate false passes true.
 */
package app.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class NegatedCallbackAction implements Function0 {
	public final Function1 callback;
	public final boolean negate;

	public NegatedCallbackAction(Function1 callback, boolean negate) {
		this.callback = callback;
		this.negate = negate;
	}

	@Override
	public final Object invoke() {
		this.callback.invoke(Boolean.valueOf(!this.negate));
		return Unit.INSTANCE;
	}
}
