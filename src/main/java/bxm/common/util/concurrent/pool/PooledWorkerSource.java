/*
 * Bounded pool of Worker threads guarded by the instance monitor. idleWorkers holds returned
 * workers in LIFO order, and size counts every worker created and not yet discarded. lookupWorker
 * pops an idle worker, creates one while size is under maxSize, or waits until release or discard
 * notifies.
 */
package bxm.common.util.concurrent.pool;

import java.util.ArrayDeque;
import java.util.Deque;

import bxm.common.util.concurrent.ResourceTimedOutException;
import bxm.common.util.concurrent.RuntimeExceptionHandler;
import bxm.common.util.concurrent.worker.Worker;

/**
 * 작업 쓰레드 풀. 쉬는 Worker를 빌려주고, 없으면 최대 크기까지 만들고, 그래도 없으면 기다린다.
 */
public class PooledWorkerSource {

	private final String name;
	private final int maxSize;
	private final RuntimeExceptionHandler handler;
	private final Deque<Worker> idleWorkers = new ArrayDeque<Worker>();
	private int size;
	private int sequence;

	public PooledWorkerSource(String name, int initSize, int maxSize, RuntimeExceptionHandler handler) {
		this.name = name;
		this.maxSize = maxSize;
		this.handler = handler;
		synchronized (this) {
			// Stops at maxSize even when initSize is larger, e.g. initSize 30 with maxSize 20
			// creates 20.
			for (int i = 0; i < initSize && size < maxSize; i++) {
				idleWorkers.push(newWorker());
			}
		}
	}

	/**
	 * @param timeoutMillis 쉬는 Worker 를 기다릴 최대 시간
	 */
	public synchronized Worker lookupWorker(long timeoutMillis) throws InterruptedException, ResourceTimedOutException {
		if (timeoutMillis < 0) {
			throw new IllegalArgumentException("timeout must not be negative : " + timeoutMillis);
		}
		// A zero timeout means no waiting: with nothing idle and the pool full, remain is at most
		// 0 and the call throws at once.
		long deadline = System.currentTimeMillis() + timeoutMillis;
		while (idleWorkers.isEmpty()) {
			if (size < maxSize) {
				return newWorker();
			}
			long remain = deadline - System.currentTimeMillis();
			if (remain <= 0) {
				throw new ResourceTimedOutException("no worker of pool [" + name + "] available in " + timeoutMillis + "ms.");
			}
			// Loops after waking because another caller may have taken the worker first; remain is
			// recomputed so the total wait stays within the deadline.
			wait(remain);
		}
		return idleWorkers.pop();
	}

	public synchronized void release(Worker worker) {
		idleWorkers.push(worker);
		notifyAll();
	}

	public synchronized void discard(Worker worker) {
		idleWorkers.remove(worker);
		// Lowering size lets a later lookup create a replacement; remove does nothing if the
		// worker was not idle.
		size--;
		notifyAll();
	}

	public void handle(RuntimeException re) {
		if (handler != null) {
			handler.handle(re);
		}
	}

	/**
	 * The caller must hold the monitor, as the constructor and lookupWorker do, because size and
	 * sequence are plain fields.
	 */
	private Worker newWorker() {
		size++;
		return new Worker(this, name + "-" + (++sequence));
	}
}
