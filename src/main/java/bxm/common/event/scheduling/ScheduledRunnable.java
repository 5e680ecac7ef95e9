package bxm.common.event.scheduling;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;

/**
 * 트리거가 정하는 시각마다 작업을 다시 예약하며 실행한다. 작업의 예외는 errorHandler 로 넘기고 예약은 계속된다.
 */
public class ScheduledRunnable {

	private final Runnable task;

	private final Trigger trigger;

	private final ConcurrentTaskScheduler scheduler;

	public ScheduledRunnable(Runnable task, Trigger trigger, ScheduledExecutorService executor, ErrorHandler errorHandler) {
		this.task = task;
		this.trigger = trigger;
		this.scheduler = new ConcurrentTaskScheduler(executor);
		this.scheduler.setErrorHandler(errorHandler);
	}

	/**
	 * 첫 실행을 예약한다.
	 * @return 취소(cancel)하면 다음 예약도 멈추는 Future
	 */
	public ScheduledFuture<?> schedule() {
		return scheduler.schedule(task, trigger);
	}
}
