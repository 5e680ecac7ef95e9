/*
 * Builds a PooledWorkerSource from a name, an initial and a maximum size, and a handler for
 * RuntimeExceptions thrown by tasks.
 */
package bxm.common.util.concurrent.pool;

import bxm.common.util.concurrent.RuntimeExceptionHandler;

/**
 * Worker 풀 생성
 */
public abstract class WorkerSourceBuilder {

	public static PooledWorkerSource buildWorkerPool(String name, int initSize, int maxSize, RuntimeExceptionHandler handler) {
		return new PooledWorkerSource(name, initSize, maxSize, handler);
	}
}
