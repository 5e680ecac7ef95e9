/*
 * Checked exception for when waiting for a resource runs out of time; it takes a message and an
 * optional cause.
 */
package bxm.common.util.concurrent;

/**
 * 자원 대기 시간 초과
 */
public class ResourceTimedOutException extends Exception {

	private static final long serialVersionUID = 1L;

	public ResourceTimedOutException(String message) {
		super(message);
	}

	public ResourceTimedOutException(String message, Throwable cause) {
		super(message, cause);
	}
}
