package app.core;

import q2.d_2;
import s2.c_2;

/**
 * Resuming re-enters owner.validateAndSaveServer with a null argument. text, result and label
 * persist across suspension.
 */
public final class ValidateServerContinuation extends c_2 {
	public String text;
	public Object result;
	public int label;
	public final AuthRepository owner;

	public ValidateServerContinuation(AuthRepository authRepository, d_2 completion) {
		super(completion);
		this.owner = authRepository;
	}

	@Override
	public final Object m(Object result) {
		this.result = result;
		// sign bit marks the call as resumed
		this.label |= 0x80000000;
		Object outcome = this.owner.validateAndSaveServer(null, this);
		return outcome;
	}
}
