package app.core;

public final class IndexClickAction implements z2.a {
    public final z2.c_2 callback;
    public final int index;

    public IndexClickAction(int index, z2.c_2 callback) {
        this.callback = callback;
        this.index = index;
    }

    @Override
    public final Object invoke() {
        // The stored index is boxed and handed to callback; whatever callback returns is dropped.
        Integer i = this.index;
        this.callback.invoke(i);
        return m2.n_2.a;
    }
}
