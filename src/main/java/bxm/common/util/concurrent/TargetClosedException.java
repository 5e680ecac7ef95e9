/*
 * Checked exception for a target that is already closed; Worker.start throws it once the worker is
 * stopped.
 */
package bxm.common.util.concurrent;

/**
 * 대상이 이미 닫혔을 때
 */
public class TargetClosedException extends Exception {

	private static final long serialVersionUID = 1L;

	public TargetClosedException(String message) {
		super(message);
	}

	public TargetClosedException(String message, Throwable cause) {
		super(message, cause);
	}
}
