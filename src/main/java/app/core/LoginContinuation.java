/*
 * Saved state for the suspending AuthRepository.login: on resume it stores the result, sets the
 * sign bit of label, and calls login again with nulls for both arguments and this object as the
 * continuation.
 */
package app.core;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class LoginContinuation extends ContinuationImpl {
	public Object result;
	public int label;
	public final AuthRepository owner;
	public AuthRepository helper;

	public LoginContinuation(AuthRepository authRepository, Continuation completion) {
		super(completion);
		this.owner = authRepository;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		// sign bit marks the call as resumed
		this.label |= 0x80000000;
		return this.owner.login(null, null, this);
	}
}
