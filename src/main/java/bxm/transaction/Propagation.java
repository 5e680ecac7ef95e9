package bxm.transaction;

import org.springframework.transaction.TransactionDefinition;

/**
 * Transaction propagation of a {@link TransactionContext}.
 */
public enum Propagation {

	REQUIRED(TransactionDefinition.PROPAGATION_REQUIRED),

	REQUIRES_NEW(TransactionDefinition.PROPAGATION_REQUIRES_NEW);

	private final int value;

	private Propagation(int value) {
		this.value = value;
	}

	/** Spring's propagation constant */
	public int value() {
		return value;
	}
}
