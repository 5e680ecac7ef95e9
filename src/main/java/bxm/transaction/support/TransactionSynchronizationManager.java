package bxm.transaction.support;

import java.util.Map;

/**
 * The current thread's transaction state, as Spring's transaction synchronization keeps it (bxm transactions are
 * Spring transactions).
 */
public abstract class TransactionSynchronizationManager {

	/** Whether the current thread runs in an actual transaction (not just a synchronization scope). */
	public static boolean isActualTransactionActive() {
		return org.springframework.transaction.support.TransactionSynchronizationManager.isActualTransactionActive();
	}

	/** The resources bound to the current thread (read-only, never null). */
	public static Map<Object, Object> getResourceMap() {
		return org.springframework.transaction.support.TransactionSynchronizationManager.getResourceMap();
	}
}
