/*
 * Unchecked-free wrapper type: a name in this package for Spring's NestedCheckedException, built
 * from a message alone or a message with its cause.
 */
package bxm.instance;

/**
 * 원인 예외를 감싸는 checked 예외
 */
public class NestedCheckedException extends org.springframework.core.NestedCheckedException {

	private static final long serialVersionUID = 1L;

	public NestedCheckedException(String msg) {
		super(msg);
	}

	public NestedCheckedException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
