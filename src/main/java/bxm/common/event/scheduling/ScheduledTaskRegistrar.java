package bxm.common.event.scheduling;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;

/**
 * 트리거 작업을 모아 두었다가 start 시 단일 쓰레드 스케줄러에 예약한다.
 */
public class ScheduledTaskRegistrar extends org.springframework.scheduling.config.ScheduledTaskRegistrar {

	private ScheduledExecutorService executor;

	/**
	 * threadFactory 로 만든 단일 쓰레드 실행기에 등록된 작업을 모두 예약한다. 앞서 start 한 실행기는 멈춘다.
	 */
	public void start(ThreadFactory threadFactory) {
		// Cancels an earlier start's tasks and stops its executor, so start may be called again.
		destroy();
		// All registered tasks share this one thread, so a slow task delays the others.
		executor = Executors.newSingleThreadScheduledExecutor(threadFactory);
		setTaskScheduler(new ConcurrentTaskScheduler(executor));
		afterPropertiesSet();
	}

	/**
	 * 예약을 취소하고 start 가 만든 실행기를 멈춘다.
	 */
	@Override
	public void destroy() {
		super.destroy();
		if (executor != null) {
			executor.shutdownNow();
		}
	}
}
