package bxm.transaction;

/**
 * Status of the transaction a {@link TransactionContext} runs its processor in.
 */
public class TransactionStatus {

	private final org.springframework.transaction.TransactionStatus status;

	TransactionStatus(org.springframework.transaction.TransactionStatus status) {
		this.status = status;
	}

	/** The transaction will be rolled back, not committed. */
	public void setRollbackOnly() {
		status.setRollbackOnly();
	}
}
