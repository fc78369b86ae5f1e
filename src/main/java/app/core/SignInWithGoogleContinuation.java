/*
 * Saved state for the suspending AuthRepository.signInWithGoogle: on resume it stores the incoming
 * result, sets the sign bit of label, and calls signInWithGoogle with a null argument and itself
 * as the continuation, returning whatever that call returns.
 */
package app.core;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SignInWithGoogleContinuation extends ContinuationImpl {
	public Object result;
	public int label;
	public final AuthRepository owner;
	public AuthRepository helper;

	public SignInWithGoogleContinuation(AuthRepository authRepository, Continuation completion) {
		super(completion);
		this.owner = authRepository;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		// sign bit marks the call as resumed
		this.label |= 0x80000000;
		Object outcome = this.owner.signInWithGoogle(null, this);
		return outcome;
	}
}
