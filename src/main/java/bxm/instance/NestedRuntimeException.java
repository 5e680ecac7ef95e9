/*
 * Unchecked counterpart of the checked wrapper: a name in this package for Spring's
 * NestedRuntimeException, built from a message alone or with a cause.
 */
package bxm.instance;

/**
 * 원인 예외를 감싸는 unchecked 예외
 */
public class NestedRuntimeException extends org.springframework.core.NestedRuntimeException {

	private static final long serialVersionUID = 1L;

	public NestedRuntimeException(String msg) {
		super(msg);
	}

	public NestedRuntimeException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
