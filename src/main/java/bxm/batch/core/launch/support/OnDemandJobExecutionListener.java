/*
 * Ties each running on-demand execution to the launcher and to container shutdown. beforeJob
 * registers the execution with the launcher and registers a stop hook for that execution with
 * ApplicationContainerLoader, and afterJob undoes both. The map from execution to hook lets
 * afterJob find the exact hook it registered.
 */
package bxm.batch.core.launch.support;

import bxm.batch.core.SmartJobExecution;
import bxm.container.ApplicationContainerLoader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobExecutionListener;
import org.springframework.batch.core.repository.JobRepository;

/**
 * 실행 중인 On-Demand Job 실행을 launcher 에 등록하여 관리 명령(suspend, resume, stop ...)이 찾을 수 있게 하고,
 * 컨테이너 종료 전에 멈춘다. 같은 Job 이 동시에 여러 번 실행될 수 있으므로 종료 hook 은 실행마다 둔다.
 */
public class OnDemandJobExecutionListener implements JobExecutionListener {

	private static final Logger logger = LoggerFactory.getLogger(OnDemandJobExecutionListener.class);

	private JobRepository jobRepository;

	private OnDemandJobLauncher jobLauncher;

	private Map<JobExecution, Runnable> shutdownHooks = new ConcurrentHashMap<JobExecution, Runnable>();

	public OnDemandJobExecutionListener(JobRepository jobRepository, OnDemandJobLauncher launcher) {
		this.jobRepository = jobRepository;
		this.jobLauncher = launcher;
	}

	public void beforeJob(final JobExecution jobExecution) {
		logger.debug("OnDemand batch beforeJob.");

		jobLauncher.registerRunningJobExecution(jobExecution);

		Runnable shutdownHook = new Runnable() {
			public void run() {
				logger.debug("current job [{}] will be stopped.", jobExecution.getJobInstance().getJobName());
				// Only an execution that is still starting or running is stopped; one that has
				// already finished is left alone.
				if (jobExecution.getStatus() == BatchStatus.STARTING || jobExecution.getStatus() == BatchStatus.STARTED) {
					jobExecution.stop();
					jobRepository.update(jobExecution);

					synchronized (jobRepository) {
						try {
							// Waits at most 10 seconds on the repository's monitor before shutdown
							// continues; it returns sooner only if code notifies on jobRepository
							// or the thread is interrupted.
							jobRepository.wait(10000L);
						} catch (InterruptedException e) {
							logger.warn("waiting for job [{}] to stop is interrupted.", jobExecution.getJobInstance().getJobName());
						}
					}
				}
			}
		};
		shutdownHooks.put(jobExecution, shutdownHook);

		ApplicationContainerLoader.registerBeforeShutdownHook(shutdownHook);
	}

	public void afterJob(JobExecution jobExecution) {
		logger.debug("OnDemand batch afterJob.");
		jobLauncher.unregisterRunningJobExecution(jobExecution);

		// Removing the hook keeps a finished execution from being stopped at shutdown and keeps
		// the map from growing.
		Runnable shutdownHook = shutdownHooks.remove(jobExecution);
		if (shutdownHook != null) {
			ApplicationContainerLoader.unregisterBeforeShutdownHook(shutdownHook);
		}

		// Clears the execution's reference to the worker that ran it, now that the job is over.
		if (jobExecution instanceof SmartJobExecution) {
			((SmartJobExecution) jobExecution).setWorker(null);
		}
	}
}
