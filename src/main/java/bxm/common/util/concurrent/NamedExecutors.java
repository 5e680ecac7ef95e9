package bxm.common.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 이름 있는 쓰레드 생성
 */
public abstract class NamedExecutors {

	/**
	 * 생성하는 쓰레드의 context ClassLoader를 물려주고, 이름을 name-N 으로 하는 데몬 쓰레드 팩토리
	 */
	public static ThreadFactory namedPrivilegedThreadFactory(final String name) {
		final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		final AtomicInteger sequence = new AtomicInteger();
		return new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, name + "-" + sequence.incrementAndGet());
				thread.setContextClassLoader(classLoader);
				thread.setDaemon(true);
				return thread;
			}
		};
	}
}
