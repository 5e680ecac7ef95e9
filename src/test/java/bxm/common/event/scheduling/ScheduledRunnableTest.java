/*
 * Checks two scheduling behaviours. In the first, a task that throws on its first run keeps being
 * rescheduled by a 20 ms periodic trigger, its error reaches the ErrorHandler exactly once, and
 * cancelling the future stops further runs. In the second, a registrar on its own thread registers
 * a daemon batch whose trigger gives one time, waits for it to be done, unregisters it and
 * destroys itself.
 */
package bxm.common.event.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import bxm.batch.core.daemon.schedule.DaemonBatchScheduledTaskRegistrar;

public class ScheduledRunnableTest {

	@Test
	public void keepsReschedulingAfterAnErrorUntilCancelled() throws Exception {
		ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
		final AtomicInteger runs = new AtomicInteger();
		final AtomicInteger errors = new AtomicInteger();
		// Counts down on every run, the failing first one included, so three counts mean two runs
		// after the error.
		final CountDownLatch threeRuns = new CountDownLatch(3);
		ScheduledFuture<?> future = new ScheduledRunnable(new Runnable() {
			@Override
			public void run() {
				runs.incrementAndGet();
				threeRuns.countDown();
				if (runs.get() == 1) {
					throw new IllegalStateException("first run fails");
				}
			}
		}, new PeriodicTrigger(20), executor, new ErrorHandler() {
			@Override
			public void handleError(Throwable th) {
				errors.incrementAndGet();
			}
		}).schedule();
		assertTrue(threeRuns.await(5, TimeUnit.SECONDS));
		assertEquals(1, errors.get());

		future.cancel(true);
		assertTrue(future.isCancelled());
		// The 50 ms wait lets a run that was already under way at cancel finish before the count
		// is taken; the next 100 ms, five trigger periods, must add no runs.
		Thread.sleep(50);
		int cancelledAt = runs.get();
		Thread.sleep(100);
		assertEquals(cancelledAt, runs.get());
		executor.shutdownNow();
	}

	/** a daemon batch whose trigger has no time after its one run: its future is done, not cancelled, and unregistering it returns */
	@Test
	public void unregistersADaemonBatchWhoseScheduleHasEnded() throws Exception {
		OnceRegistrar registrar = new OnceRegistrar();
		Thread thread = new Thread(registrar);
		// A daemon thread, so a registrar stuck in its loop does not keep the JVM alive once the 5
		// s await fails.
		thread.setDaemon(true);
		thread.start();
		assertTrue(registrar.unregistered.await(5, TimeUnit.SECONDS));
	}

	private static class OnceRegistrar extends DaemonBatchScheduledTaskRegistrar implements Runnable {

		final CountDownLatch unregistered = new CountDownLatch(1);

		@Override
		public void run() {
			// The trigger returns the current time when there has been no run yet and null after,
			// so the batch runs once and then has no next time.
			registerDaemonBatch("onceDaemonJob", () -> { }, context -> context.lastScheduledExecutionTime() == null ? new Date() : null);
			try {
				// Polls every 10 ms; an interrupt returns without counting down, so the await in
				// the test fails.
				while (!isDone("onceDaemonJob")) {
					Thread.sleep(10);
				}
			} catch (InterruptedException e) {
				return;
			}
			unregisterDaemonBatch("onceDaemonJob");
			destroy();
			unregistered.countDown();
		}
	}
}
