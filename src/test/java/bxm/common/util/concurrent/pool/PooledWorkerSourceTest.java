/*
 * Tests a pool whose single worker is the only one it hands out. Lookup must wait until that
 * worker is free or throw ResourceTimedOutException after its timeout, and a RuntimeException from
 * the worker's task must reach the pool's handler while the same worker returns to the pool. A
 * task that ends in an Error instead leads to a different worker being handed out.
 */
package bxm.common.util.concurrent.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import bxm.common.util.concurrent.ResourceTimedOutException;
import bxm.common.util.concurrent.RuntimeExceptionHandler;
import bxm.common.util.concurrent.worker.Worker;

public class PooledWorkerSourceTest {

	@Test
	public void lookupWaitsForAReleasedWorkerAndTimesOutWhenNoneIsFreed() throws Exception {
		final AtomicReference<RuntimeException> handled = new AtomicReference<RuntimeException>();
		PooledWorkerSource source = WorkerSourceBuilder.buildWorkerPool("test", 0, 1, new RuntimeExceptionHandler() {
			@Override
			public void handle(RuntimeException re) {
				handled.set(re);
			}
		});
		Worker worker = source.lookupWorker(100);
		// Keeps the only worker busy until the latch opens; the task then throws, so the handler
		// has something to record.
		final CountDownLatch release = new CountDownLatch(1);
		worker.start(new Runnable() {
			@Override
			public void run() {
				try {
					release.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				throw new IllegalArgumentException("job failed");
			}
		});

		long start = System.currentTimeMillis();
		try {
			source.lookupWorker(200);
			fail("the only worker is busy");
		} catch (ResourceTimedOutException e) {
			// Uses 190 rather than 200, leaving 10 ms of slack for clock granularity.
			assertTrue(System.currentTimeMillis() - start >= 190);
		}

		// Releases the task after 200 ms, while the main thread is already blocked in
		// lookupWorker(5000).
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					TimeUnit.MILLISECONDS.sleep(200);
				} catch (InterruptedException ignore) {
				}
				release.countDown();
			}
		}).start();
		// The same instance comes back, so a RuntimeException in the task does not retire the
		// worker.
		assertSame(worker, source.lookupWorker(5000));
		assertEquals("job failed", handled.get().getMessage());
	}

	@Test
	public void aTaskEndingInAnErrorGivesUpItsWorkersPlaceInThePool() throws Exception {
		// Passes no handler, since only the worker replacement is checked here.
		PooledWorkerSource source = WorkerSourceBuilder.buildWorkerPool("test", 0, 1, null);
		Worker worker = source.lookupWorker(100);
		worker.start(new Runnable() {
			@Override
			public void run() {
				throw new AssertionError("task error");
			}
		});
		// its thread ends, and the pool of one makes a new worker in its place
		Worker next = source.lookupWorker(5000);
		assertTrue(next != worker);
	}
}
