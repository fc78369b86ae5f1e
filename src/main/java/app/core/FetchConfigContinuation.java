package app.core;

import q2.d_2;
import s2.c_2;

/**
 * Resuming re-enters owner.fetchConfig. This object carries the result and the label with its
 * resumed bit.
 */
public final class FetchConfigContinuation extends c_2 {
	public Object result;
	public int label;
	public final AuthRepository owner;
	public AuthRepository helper;

	public FetchConfigContinuation(AuthRepository authRepository, d_2 completion) {
		super(completion);
		this.owner = authRepository;
	}

	@Override
	public final Object m(Object result) {
		this.result = result;
		// sign bit marks the call as resumed
		this.label |= 0x80000000;
		Object outcome = this.owner.fetchConfig(this);
		return outcome;
	}
}
