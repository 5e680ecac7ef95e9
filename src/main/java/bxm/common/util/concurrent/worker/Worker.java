/*
 * Runs one daemon thread that waits for a task handed over by start, runs it, then returns itself
 * to its PooledWorkerSource. A RuntimeException goes to the source and the thread keeps serving;
 * an Error marks the worker stopped, removes it from the pool and ends the thread.
 */
package bxm.common.util.concurrent.worker;

import bxm.common.util.concurrent.TargetClosedException;
import bxm.common.util.concurrent.pool.PooledWorkerSource;

/**
 * 풀에 속한 하나의 작업 쓰레드. start 로 넘긴 작업을 수행하고 나면 풀로 돌아간다.
 */
public class Worker {

	private final PooledWorkerSource source;
	private final Thread thread;
	private Runnable task;
	private volatile boolean stopped;

	public Worker(PooledWorkerSource source, String name) {
		this.source = source;
		this.thread = new Thread(new Runnable() {
			@Override
			public void run() {
				work();
			}
		}, name);
		this.thread.setContextClassLoader(Thread.currentThread().getContextClassLoader());
		this.thread.setDaemon(true);
		this.thread.start();
	}

	/**
	 * 작업을 넘기고 바로 돌아온다.
	 */
	public synchronized void start(Runnable runnable) throws TargetClosedException {
		// A stopped worker refuses tasks with TargetClosedException.
		if (stopped) {
			throw new TargetClosedException("worker [" + thread.getName() + "] is stopped.");
		}
		// Only one task at a time; task is set back to null after the run ends.
		if (task != null) {
			throw new IllegalStateException("worker [" + thread.getName() + "] is busy.");
		}
		task = runnable;
		notifyAll();
	}

	public void interrupt() {
		thread.interrupt();
	}

	/**
	 * 강제 중지: 쓰레드를 멈추고 풀에서 뺀다.
	 */
	@SuppressWarnings("deprecation")
	public void stop() {
		discard();
		thread.stop();
	}

	/**
	 * 멈춘 것으로 표시하고 풀에서 뺀다 (한 번만).
	 */
	private synchronized void discard() {
		if (!stopped) {
			stopped = true;
			source.discard(this);
		}
	}

	private void work() {
		while (true) {
			Runnable runnable;
			synchronized (this) {
				// Interrupts while idle are ignored; only a task wakes the loop.
				while (task == null) {
					try {
						wait();
					} catch (InterruptedException ignore) {
					}
				}
				runnable = task;
			}
			try {
				runnable.run();
			} catch (RuntimeException e) {
				source.handle(e);
			} catch (Error e) {
				discard();
				throw e;
			} finally {
				// Clears any interrupt flag the task left set, so it does not reach the next task.
				Thread.interrupted();
				synchronized (this) {
					task = null;
				}
			}
			// Checked under the lock, so a worker discarded during the run is not released back to
			// the pool.
			synchronized (this) {
				if (stopped) {
					return;
				}
				source.release(this);
			}
		}
	}
}
