package app.core;

import q2.d_2;
import s2.c_2;

/**
 * Resuming re-enters owner.login with null arguments. This object carries the result and label.
 */
public final class LoginContinuation extends c_2 {
	public Object result;
	public int label;
	public final AuthRepository owner;
	public AuthRepository helper;

	public LoginContinuation(AuthRepository authRepository, d_2 completion) {
		super(completion);
		this.owner = authRepository;
	}

	@Override
	public final Object m(Object result) {
		this.result = result;
		// sign bit marks the call as resumed
		this.label |= 0x80000000;
		return this.owner.login(null, null, this);
	}
}
