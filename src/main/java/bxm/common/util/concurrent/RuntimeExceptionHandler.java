package bxm.common.util.concurrent;

/**
 * 작업 쓰레드에서 발생한 RuntimeException 처리
 */
public interface RuntimeExceptionHandler {

	/**
	 * Gets only RuntimeExceptions; an Error from a task discards its Worker instead.
	 */
	void handle(RuntimeException re);
}
