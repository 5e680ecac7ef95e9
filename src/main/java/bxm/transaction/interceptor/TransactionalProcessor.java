package bxm.transaction.interceptor;

import bxm.transaction.TransactionStatus;
import bxm.transaction.UncheckedTransactionException;

/**
 * Work run by {@link bxm.transaction.TransactionContext#execute(TransactionalProcessor)} inside a transaction.
 */
public abstract class TransactionalProcessor<T> {

	/** The work. Its result is returned by execute once the transaction commits. */
	public abstract T transactionalProcess() throws Exception;

	/**
	 * Called when {@link #transactionalProcess()} throws. What it returns is execute's result (the transaction then
	 * commits unless marked rollback-only); what it throws rolls the transaction back and leaves execute. By default
	 * the transaction is marked rollback-only and the exception thrown on, a checked one wrapped in
	 * {@link UncheckedTransactionException}.
	 */
	public T onException(TransactionStatus status, Throwable th) {
		status.setRollbackOnly();
		if (th instanceof RuntimeException) {
			throw (RuntimeException) th;
		}
		if (th instanceof Error) {
			throw (Error) th;
		}
		throw new UncheckedTransactionException(th.getMessage(), th);
	}
}
