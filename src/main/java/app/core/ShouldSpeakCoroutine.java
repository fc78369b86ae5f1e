package app.core;

import a3.l_2;
import q2.d_2;
import s2.i;
import z2.g_2;

/**
 * Combines the mute and playing flags into one boolean. Each call gets a fresh instance.
 */
public final class ShouldSpeakCoroutine extends i implements g_2 {
    public boolean muted;
    public boolean playing;

    @Override
    public final Object f(Object one, Object two, Object three, Object four) {
        ShouldSpeakCoroutine s = new ShouldSpeakCoroutine(4, (d_2) four);
        s.muted = (Boolean) one;
        s.playing = (Boolean) two;
        ((Number) three).intValue();
        return s.m(m2.n_2.a);
    }

    @Override
    public final Object m(Object result) {
        l_2.J(result);
        return !this.muted && this.playing;
    }

    public ShouldSpeakCoroutine(int arity, d_2 completion) {
        super(arity, completion);
    }
}
