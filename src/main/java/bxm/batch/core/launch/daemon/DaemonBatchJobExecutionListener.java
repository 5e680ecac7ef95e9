/*
 * Ties each daemon job execution to the launcher and to container shutdown. beforeJob registers
 * the execution with the launcher and adds a before-shutdown hook that stops it. afterJob undoes
 * both registrations and clears the worker of a SmartJobExecution. The shutdownHook field carries
 * the hook from beforeJob to afterJob, so the two calls must come in pairs.
 */
package bxm.batch.core.launch.daemon;

import bxm.batch.core.SmartJobExecution;
import bxm.container.ApplicationContainerLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobExecutionListener;
import org.springframework.batch.core.repository.JobRepository;

/**
 * JobExecutionListener implementation that registers running daemon job executions
 * with the launcher and stops them before container shutdown.
 * 
 */
public class DaemonBatchJobExecutionListener implements JobExecutionListener {

	private Logger logger = LoggerFactory.getLogger(DaemonBatchJobExecutionListener.class); 
	
	private JobRepository jobRepository;
	
	private DaemonBatchJobLauncher jobLauncher;

	/**
	 * Written in beforeJob and read in afterJob, so that exactly the hook that was registered is
	 * unregistered.
	 */
	private Runnable shutdownHook;

	public DaemonBatchJobExecutionListener(JobRepository jobRepository, DaemonBatchJobLauncher launcher) {
		this.jobRepository = jobRepository;
		this.jobLauncher = launcher;
	}

	public void beforeJob(final JobExecution jobExecution) {
		logger.debug("Daemon Batch beforJob.");
		
		jobLauncher.registerRunningJobExecution(jobExecution);
		
		shutdownHook = new Runnable() {
			public void run() {
				logger.debug("current job [{}] will be stopped.", jobExecution.getJobInstance().getJobName());
				// Only STARTING or STARTED executions are stopped; one that is already stopping or
				// finished is left as is.
				if(jobExecution.getStatus() == BatchStatus.STARTING 
						|| jobExecution.getStatus() == BatchStatus.STARTED) {
					jobExecution.stop();
					// Persisting the stop request lets the running job see it through the
					// repository.
					jobRepository.update(jobExecution);
					
					// wait needs the monitor of jobRepository. Shutdown then pauses for up to 10
					// seconds, or less if something notifies on jobRepository, so the job can wind
					// down.
					synchronized (jobRepository) {
						try {
							jobRepository.wait(10000L);
						}
						catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};

		ApplicationContainerLoader.registerBeforeShutdownHook(shutdownHook);
	}

	public void afterJob(JobExecution jobExecution) {
		
		logger.debug("Daemon batch afterJob.");
		jobLauncher.unregisterRunningJobExecution(jobExecution);

		// Shutdown no longer runs the hook for this finished execution.
		ApplicationContainerLoader.unregisterBeforeShutdownHook(shutdownHook);
		
		// Only a SmartJobExecution has a worker to clear; a plain JobExecution skips this step.
		if (jobExecution instanceof SmartJobExecution) {
			((SmartJobExecution) jobExecution).setWorker(null);
		}
	}

}
