/*
 * Unchecked exception for when no resource is available; it passes the message and optional cause
 * to RuntimeException.
 */
package bxm.common.util.concurrent;

/**
 * 사용할 자원이 없을 때
 */
public class ResourceNotAvailableException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ResourceNotAvailableException(String message) {
		super(message);
	}

	public ResourceNotAvailableException(String message, Throwable cause) {
		super(message, cause);
	}
}
