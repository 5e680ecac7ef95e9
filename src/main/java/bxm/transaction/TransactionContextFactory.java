/*
 * Builds contexts that run a processor inside one Spring JDBC transaction. Each call wraps the
 * given DataSource in a new DataSourceTransactionManager and builds a definition from the
 * propagation and isolation constants. execute begins the transaction, runs the processor and lets
 * onException turn a failure into a result or rethrow it. It then commits, or rolls back when a
 * RuntimeException or Error is thrown.
 */
package bxm.transaction;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;

import bxm.transaction.interceptor.TransactionalProcessor;

/**
 * Creates {@link TransactionContext}s. A JDBC context runs on Spring's DataSourceTransactionManager, so it joins and is
 * joined by any Spring transaction on the same DataSource (a step's chunk transaction, for one).
 */
public abstract class TransactionContextFactory {

	public static TransactionContext createJdbcTransactionContext(DataSource dataSource, Propagation propagation) {
		// Isolation.DEFAULT leaves the isolation level to the data source.
		return createJdbcTransactionContext(dataSource, propagation, Isolation.DEFAULT);
	}

	public static TransactionContext createJdbcTransactionContext(DataSource dataSource, Propagation propagation,
			Isolation isolation) {
		DefaultTransactionDefinition definition = new DefaultTransactionDefinition(propagation.value());
		definition.setIsolationLevel(isolation.value());
		return new JdbcTransactionContext(new DataSourceTransactionManager(dataSource), definition);
	}

	private static class JdbcTransactionContext implements TransactionContext {

		private final PlatformTransactionManager transactionManager;

		private final DefaultTransactionDefinition definition;

		JdbcTransactionContext(PlatformTransactionManager transactionManager, DefaultTransactionDefinition definition) {
			this.transactionManager = transactionManager;
			this.definition = definition;
		}

		@Override
		public <T> T execute(TransactionalProcessor<T> processor) {
			org.springframework.transaction.TransactionStatus status = transactionManager.getTransaction(definition);
			T result;
			try {
				try {
					result = processor.transactionalProcess();
				} catch (Throwable th) {
					result = processor.onException(new TransactionStatus(status), th);
				}
			} catch (RuntimeException e) {
				// Rollback happens only when something is thrown out of the inner block; a
				// returned result goes to commit, which Spring turns into a rollback if
				// onException marked the status rollback-only.
				transactionManager.rollback(status);
				throw e;
			} catch (Error e) {
				transactionManager.rollback(status);
				throw e;
			}
			transactionManager.commit(status);
			return result;
		}
	}
}
