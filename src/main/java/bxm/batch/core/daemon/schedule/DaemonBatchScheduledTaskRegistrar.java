/*
 * Schedules daemon jobs and cancels them by job id, using a map of job id to ScheduledFuture that
 * is static and so shared by every instance, while each instance owns its own single-threaded
 * scheduled executor. A task and its trigger are wrapped in a ScheduledRunnable, scheduled on that
 * executor, and the returned future is stored under the id. Unregistering cancels the future,
 * waits until it reports done and drops the entry. Both destroy methods unregister every id and
 * then shut the executor down; the overload taking a runner first marks each job's last running
 * execution as STOPPING.
 */
package bxm.batch.core.daemon.schedule;

import bxm.batch.core.launch.daemon.DaemonJobRunner;
import bxm.common.event.scheduling.ErrorHandler;
import bxm.common.event.scheduling.ScheduledRunnable;
import bxm.common.event.scheduling.Trigger;
import bxm.common.util.concurrent.NamedExecutors;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;

/**
 * Daemon batch를 예약하고 관리 하기 위한 클래스
 * 
 */
public class DaemonBatchScheduledTaskRegistrar {

	private static final Logger logger = LoggerFactory.getLogger(DaemonBatchScheduledTaskRegistrar.class);
	
	/**
	 * One handler instance is shared by every scheduled task and only logs the error.
	 */
	private static final ErrorHandler LOGGING_ERROR_HANDLER = new LoggingErrorHandler();

	/**
	 * A single-threaded executor runs the scheduled jobs one after another, so a long run delays
	 * the next fire of every other job on this registrar.
	 */
	private ScheduledExecutorService executor = null;
	
	/**
	 * ConcurrentHashMap lets destroy walk the key set while unregisterDaemonBatch removes entries
	 * from it.
	 */
	private static Map<String, ScheduledFuture<?>> scheduledFutures = new ConcurrentHashMap<String, ScheduledFuture<?>>();
	
	public DaemonBatchScheduledTaskRegistrar() {
		
		// ScheduledExecutorService 구성
		this.executor = Executors.newSingleThreadScheduledExecutor(
				NamedExecutors.namedPrivilegedThreadFactory("daemon-batch"));
	}

	/**
	 * 데몬 배치를 등록.
	 * 
	 * @param jobId
	 * 			Job Id
	 * @param task
	 * 			Runnable
	 * @param trigger
	 * 			Trigger 구현 객체
	 */
	protected void registerDaemonBatch(String jobId, Runnable task, Trigger trigger) {
		// A second registration for the same id is refused with a warning, so at most one schedule
		// exists per job id.
		if (!scheduledFutures.containsKey(jobId)) {
			scheduledFutures.put(jobId, 
					new ScheduledRunnable(task, trigger, this.executor, LOGGING_ERROR_HANDLER).schedule());
			logger.info("Job Id[{}] is registered.", jobId);
		} else {
			logger.warn("Already Job Id[{}] is registered.", jobId);
		}
	}

	/**
	 * 데몬 배치를 제거.
	 * 
	 * @param jobId
	 * 			Job Id
	 */
	protected void unregisterDaemonBatch(String jobId) {
		if (scheduledFutures.containsKey(jobId)) {
			 logger.info("Batch Job Cancel Request. Job Id : [{}] ", jobId);
			// cancel(true) also interrupts the task if it is running at that moment.
			scheduledFutures.get(jobId).cancel(true);
	        // The entry is removed only once the future reports done, which a cancelled future
	        // does.
	        while (true) {
	            if (scheduledFutures.get(jobId).isDone()) {
	                break;
	            }
	        }
			scheduledFutures.remove(jobId);
			logger.info("Job Id[{}] is unregistered.", jobId);
		} else {
			logger.warn("Not registered Daemon Job Id [{}].", jobId);
		}
	}

	/**
	 * 현재 실행중인 데몬 배치 갯수 반환.
	 * 
	 * @return 현재 실행중인 데몬 배치갯수
	 */
	protected int currentScheculedTaskCount() {
		return scheduledFutures.size();
	}
	
	/**
	 * The id must be registered; otherwise get returns null and this call throws
	 * NullPointerException.
	 */
	protected boolean isDone(String daemonJobId){
		return scheduledFutures.get(daemonJobId).isDone();
	}
	
	/**
	 * 종료
	 */
	protected void destroy() {
		for(String daemonJobId : scheduledFutures.keySet()){
			unregisterDaemonBatch(daemonJobId);
		}
		
		// After shutdownNow the executor rejects new work, so this instance cannot schedule again.
		this.executor.shutdownNow();
	}

	/**
	 * 종료
	 * 
	 * @param jobRunner
	 * 			Daemon Job Runner
	 */
	protected void destroy(DaemonJobRunner jobRunner) {
		for (String daemonJobId : scheduledFutures.keySet()) {
			// Only jobs with stored parameters get the STOPPING update and the removal of their
			// parameters entry; all jobs are unregistered.
			JobParameters jobParameters = DaemonBatchJobParametersMng.getCurrentJobParameters(daemonJobId);
			if (jobParameters != null) {
				JobExecution currentJobExecution = jobRunner.getJobLauncher().getLastRunningJobExecution(daemonJobId, jobParameters);
				if (currentJobExecution != null) {
					currentJobExecution.setStatus(BatchStatus.STOPPING);
					jobRunner.getJobRepository().update(currentJobExecution);
				}
				DaemonBatchJobParametersMng.removeJobParameters(daemonJobId);
			}
			
			unregisterDaemonBatch(daemonJobId);
		}
		
		this.executor.shutdownNow();
	}

	/**
	 * 예외처리용 ErrorHandler
	 *
	 */
	protected static class LoggingErrorHandler implements ErrorHandler {

		private Logger logger = LoggerFactory.getLogger(LoggingErrorHandler.class);

		@Override
		public void handleError(Throwable th) {
			logger.error("Unexpected error occurred in scheduled task.", th);
		}

	}
}
