package bxm.transaction;

import bxm.transaction.interceptor.TransactionalProcessor;

/**
 * Runs a {@link TransactionalProcessor} in a transaction (see {@link TransactionContextFactory}).
 */
public interface TransactionContext {

	/**
	 * Starts or joins the transaction, runs the processor and commits; when the processor throws, its onException
	 * decides (see {@link TransactionalProcessor#onException(TransactionStatus, Throwable)}).
	 */
	<T> T execute(TransactionalProcessor<T> processor);
}
