/*
 * Tests that BatchApplicationContext's static getters read what is put into the current thread's
 * context header and what BatchCommonLoad.preload records. The tests also check that a separate
 * thread continues the same job sequence. The second test checks that BatchCommonUtil.getDate
 * gives the same text as a per-thread SimpleDateFormat when four threads call it at once.
 */
package bxm.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobInstance;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersBuilder;

import bxm.batch.core.constant.BatchType;
import bxm.batch.core.context.BatchCommonLoad;
import bxm.batch.core.context.util.BatchCommonUtil;
import bxm.common.ContextTrace;
import bxm.common.ServiceStatus;
import bxm.container.LApplicationContext;
import bxm.container.ServiceTraceContextImpl;
import bxm.request.ExtendedBxmSystemHeader;

public class BatchApplicationContextTest {

	@After
	public void removeContext() {
		// Clears the thread's context after each test so that the next test on this thread starts
		// with none.
		ContextTrace.removeLocalContext();
	}

	@Test
	public void staticsReadWhatTheLauncherWroteThroughTheCurrentContext() throws Exception {
		ServiceTraceContextImpl context = new ServiceTraceContextImpl("guid", "app", "job", "job", null, "batch", "localhost", ServiceStatus.STARTED,
				System.currentTimeMillis(), -1L, -1L, "node", "container", "context", "D");
		// A header is needed because LApplicationContext.getDataContainer returns null without
		// one, and the puts below would then throw.
		context.setContextHeader(new ExtendedBxmSystemHeader());
		ContextTrace.setLocalContext(context);
		// Before anything is written, the job id is null and restart is false.
		assertNull(BatchApplicationContext.getJobId());
		assertFalse(BatchApplicationContext.isRestart());

		JobParameters parameters = new JobParametersBuilder().addString("inputFile", "in.txt").toJobParameters();
		JobExecution jobExecution = new JobExecution(new JobInstance(7L, parameters, "job"), 9L);
		LApplicationContext.getDataContainer().put(BatchApplicationContext.JOBPARAMETER_NAME, parameters);
		LApplicationContext.getDataContainer().put(BatchApplicationContext.IS_JOB_RESTART, true);
		LApplicationContext.getDataContainer().put(BatchApplicationContext.JOB_ID, "job");
		// The job id, parameters and restart flag come from the data container; instance id 7,
		// execution id 9 and the batch type come from this preload.
		BatchCommonLoad.preload("job", BatchType.GENERAL, parameters, jobExecution);

		assertEquals("in.txt", BatchApplicationContext.getJobParameters().getString("inputFile"));
		assertTrue(BatchApplicationContext.isRestart());
		assertEquals("job", BatchApplicationContext.getJobId());
		assertEquals(Long.valueOf(7L), BatchApplicationContext.getJobInstanceId());
		assertEquals(Long.valueOf(9L), BatchApplicationContext.getJobExecutionId());
		assertEquals(BatchType.GENERAL, BatchApplicationContext.getBatchType());
		// The first sequence number read after preload is 1.
		assertEquals(1L, BatchApplicationContext.getJobSequenceNumber());

		// a step's worker thread sees the same context and continues the same sequence
		final AtomicReference<Object> fromChild = new AtomicReference<Object>();
		// The child thread sets no context itself, so reading 2 there proves it sees the parent's
		// context and counter.
		Thread child = new Thread(new Runnable() {
			@Override
			public void run() {
				fromChild.set(BatchApplicationContext.getJobSequenceNumber());
			}
		});
		child.start();
		child.join();
		assertEquals(2L, fromChild.get());
		// The parent then reads 3, so both threads draw from one shared counter rather than from
		// separate ones.
		assertEquals(3L, BatchApplicationContext.getJobSequenceNumber());
	}

	@Test
	public void parallelStepThreadsFormatTheirOwnDates() throws Exception {
		// Milliseconds in one day.
		final long day = 86400000L;
		ExecutorService threads = Executors.newFixedThreadPool(4);
		List<Future<Integer>> wrong = new ArrayList<Future<Integer>>();
		for (int t = 0; t < 4; t++) {
			// Thread t starts at day 1000*t and covers 2000 days, so the ranges overlap: thread 1
			// covers days 1000 to 2999, and thread 2 covers days 2000 to 3999.
			final long start = 1000 * day * t;
			wrong.add(threads.submit(new Callable<Integer>() {
				@Override
				public Integer call() {
					// SimpleDateFormat is not thread-safe, so each task makes its own as the
					// reference.
					SimpleDateFormat own = new SimpleDateFormat("yyyyMMdd");
					int count = 0;
					for (long time = start; time < start + 2000 * day; time += day) {
						try {
							// A mismatch or an exception each adds one to the wrong count.
							count += own.format(new Date(time)).equals(BatchCommonUtil.getDate(time)) ? 0 : 1;
						} catch (RuntimeException e) {
							count++;
						}
					}
					return count;
				}
			}));
		}
		threads.shutdown();
		for (Future<Integer> count : wrong) {
			// Waits up to 30 seconds per task, and each task must report no wrong dates.
			assertEquals(Integer.valueOf(0), count.get(30, TimeUnit.SECONDS));
		}
	}
}
