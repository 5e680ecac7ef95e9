package bxm.transaction;

import bxm.instance.NestedRuntimeException;

/**
 * Carries a checked exception out of a transactional processor; {@link #getCause()} is the original.
 */
public class UncheckedTransactionException extends NestedRuntimeException {

	private static final long serialVersionUID = 1L;

	public UncheckedTransactionException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
