/*
 * A no-argument action bound to one index: invoking it boxes the stored index, passes it to the
 * callback and returns Unit, dropping whatever the callback itself returns.
 */
package app.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class IndexClickAction implements Function0 {
    public final Function1 callback;
    public final int index;

    public IndexClickAction(int index, Function1 callback) {
        this.callback = callback;
        this.index = index;
    }

    @Override
    public final Object invoke() {
        Integer i = this.index;
        this.callback.invoke(i);
        return Unit.INSTANCE;
    }
}
