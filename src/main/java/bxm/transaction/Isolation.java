/*
 * Maps each isolation level to Spring's TransactionDefinition constant, which
 * TransactionContextFactory hands to setIsolationLevel; DEFAULT leaves the level to the underlying
 * data store.
 */
package bxm.transaction;

import org.springframework.transaction.TransactionDefinition;

/**
 * Transaction isolation level of a {@link TransactionContext}.
 */
public enum Isolation {

	DEFAULT(TransactionDefinition.ISOLATION_DEFAULT),

	READ_UNCOMMITTED(TransactionDefinition.ISOLATION_READ_UNCOMMITTED),

	READ_COMMITTED(TransactionDefinition.ISOLATION_READ_COMMITTED),

	REPEATABLE_READ(TransactionDefinition.ISOLATION_REPEATABLE_READ),

	SERIALIZABLE(TransactionDefinition.ISOLATION_SERIALIZABLE);

	/**
	 * Spring constant, fixed per level and returned by value().
	 */
	private final int value;

	private Isolation(int value) {
		this.value = value;
	}

	/** Spring's isolation constant */
	public int value() {
		return value;
	}
}
