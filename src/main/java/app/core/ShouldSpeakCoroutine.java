/*
 * Combines a muted flag, a playing flag and an int into a Boolean that is true only when not muted
 * and playing. invoke copies the arguments into a fresh instance and evaluates it immediately.
 */
package app.core;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function4;

public final class ShouldSpeakCoroutine extends SuspendLambda implements Function4<Object, Object, Object, Object, Object> {
    public boolean muted;
    public boolean playing;

    @Override
    public final Object invoke(Object one, Object two, Object three, Object four) {
        ShouldSpeakCoroutine s = new ShouldSpeakCoroutine(4, (Continuation) four);
        // The unboxing casts throw if either flag is null or not a Boolean.
        s.muted = (Boolean) one;
        s.playing = (Boolean) two;
        ((Number) three).intValue();
        return s.invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        return !this.muted && this.playing;
    }

    public ShouldSpeakCoroutine(int arity, Continuation completion) {
        super(arity, completion);
    }
}
