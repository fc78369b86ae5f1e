/*
 * Saved state for the suspending AuthRepository.validateAndSaveServer: resuming stores the result,
 * sets the sign bit of label, and calls validateAndSaveServer again with a null argument and
 * itself, returning its outcome.
 */
package app.core;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ValidateServerContinuation extends ContinuationImpl {
	public String text;
	public Object result;
	public int label;
	public final AuthRepository owner;

	public ValidateServerContinuation(AuthRepository authRepository, Continuation completion) {
		super(completion);
		this.owner = authRepository;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.result = result;
		// sign bit marks the call as resumed
		this.label |= 0x80000000;
		Object outcome = this.owner.validateAndSaveServer(null, this);
		return outcome;
	}
}
