/*
 * Launches daemon batch jobs and tracks their executions in memory. The run method checks
 * restartability and validates parameters, adds a per-launch GUID parameter, creates a
 * JobExecution, sets up the thread's class loader, application and trace context, then hands off
 * to the JobExecutor. forcedStopJobExecution stops a job on a background thread. That thread waits
 * on the jobRepository monitor, which the finally block of run notifies. The query methods read
 * the registered execution set, and every access to it goes through a synchronized method of this
 * launcher.
 */
package bxm.batch.core.launch.daemon;

import bxm.app.Application;
import bxm.batch.core.SmartJobExecution;
import bxm.batch.core.SmartStepExecution;
import bxm.batch.core.WrapedJobParameters;
import bxm.batch.core.constant.BatchType;
import bxm.batch.core.container.BatchApplicationContainer;
import bxm.batch.core.context.JobExecutor;
import bxm.batch.core.context.control.DaemonControlParameters;
import bxm.batch.core.context.util.BatchContextUtil;
import bxm.batch.core.daemon.schedule.DaemonBatchJobParametersMng;
import bxm.common.ContextTrace;
import bxm.common.ServiceStatus;
import bxm.common.logging.ApplicationLogLevel;
import bxm.common.util.SystemUtils;
import bxm.common.util.concurrent.ResourceNotAvailableException;
import bxm.common.util.concurrent.worker.Worker;
import bxm.container.ApplicationContainer;
import bxm.container.ApplicationContextTrace;
import bxm.container.ServiceTraceContextImpl;
import bxm.context.SpringLightweightApplicationContext;
import bxm.instance.NestedRuntimeException;
import bxm.request.ContextHeader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersInvalidException;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.batch.core.repository.JobExecutionAlreadyRunningException;
import org.springframework.batch.core.repository.JobInstanceAlreadyCompleteException;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.repository.JobRestartException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

public class DaemonBatchJobLauncher implements JobLauncher, InitializingBean {
	
	private Logger logger = LoggerFactory.getLogger(DaemonBatchJobLauncher.class);
	
	private JobRepository jobRepository;
	
	/**
	 * Executions added by registerRunningJobExecution and removed by
	 * unregisterRunningJobExecution, clear or a forced stop; not populated by run itself here.
	 */
	private Set<JobExecution> jobExecutions = new HashSet<JobExecution>();
	
	@Override
	public void afterPropertiesSet() throws Exception {
	}

	public void setJobRepository(JobRepository jobRepository) {
		this.jobRepository = jobRepository;
	}


	public JobExecution run(Job job, JobParameters jobParameters) throws JobExecutionAlreadyRunningException,
			JobRestartException, JobInstanceAlreadyCompleteException, JobParametersInvalidException {
		// Uses the statically held container and the current application, with no daemon control
		// parameters, so the log level falls back to the application's own.
		return run(BatchApplicationContainer.getApplicationContainer(), ApplicationContextTrace.getCurrentApplication(), job, jobParameters, null);
	}
	
	public JobExecution run(ApplicationContainer container, 
							Application application, 
							Job job,
							JobParameters jobParameters, 
							DaemonControlParameters daemonControlParameters) throws JobExecutionAlreadyRunningException,
																					JobRestartException, 
																					JobInstanceAlreadyCompleteException,
																					JobParametersInvalidException,
																					ResourceNotAvailableException {

		Assert.notNull(job, "The Job can not be null.");
		Assert.notNull(jobParameters, "The JobParameters can not be null.");

		// The lookup uses the caller's parameters, before the GUID is added; a previous execution
		// only blocks the launch when the job is not restartable.
		final JobExecution lastExecution = jobRepository.getLastJobExecution(job.getName(), jobParameters);
		
		if (lastExecution != null) {
			logger.debug("Job restartable [{}/{}].", job.getName(), job.isRestartable());
			
			if (!job.isRestartable()) {
				throw new JobRestartException("JobInstance already exists and is not restartable.");
			}
		}
		
		// Job Parameters Validation 체크
		job.getJobParametersValidator().validate(jobParameters);
		
		// A fresh GUID under "_daemon_guid_" makes the parameters passed to createJobExecution
		// differ on every launch; the same GUID becomes the trace context id.
		String guid = SystemUtils.generateGUID();
		
		WrapedJobParameters wrapedJobParameters = new WrapedJobParameters(jobParameters);
		wrapedJobParameters.addJobParameter("_daemon_guid_", guid);
		JobParameters addedJobParameters = wrapedJobParameters.getJobParameters();
		
		JobExecution jobExecution = jobRepository.createJobExecution(job.getName(), addedJobParameters);
		// The caller's class loader is saved here so the finally block can restore it on every
		// exit path.
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		
		try {			
			
			// The header class is loaded through the caller's context class loader, before it is
			// switched to the application's below; the header carries the original parameters
			// under BIZ_PARAMS, without the GUID.
			ContextHeader cHeader = (ContextHeader) Thread.currentThread().getContextClassLoader().loadClass(container.getRequestHeaderClassName()).newInstance();
			cHeader.getDataContainer().put("BIZ_PARAMS", jobParameters);
			ApplicationContextTrace.setCurrentApplication(application);
			Thread.currentThread().setContextClassLoader(((SpringLightweightApplicationContext) application.getLightweightApplicationContext()).getClassLoader());
			ApplicationLogLevel logLevel = application.getLogLevel();
			
			// A per-daemon log level, when given, overrides the application's level for this trace
			// context only.
			if (daemonControlParameters != null && daemonControlParameters.getLogLevel() != null) {
				logLevel = daemonControlParameters.getLogLevel();
			}
			
			ServiceTraceContextImpl traceContext = new ServiceTraceContextImpl(guid, 
					application.getApplicationName(), job.getName(), job.getName(), 
					logLevel, "daemon-batch", 
					"localhost", ServiceStatus.STARTED, System.currentTimeMillis(), -1L, -1L,
					container.getNodeName(), container.getContainerName(), container.getContextName(),
					container.getSystemMode()
					);
			traceContext.setContextHeader(cHeader);
			traceContext.setMessageSource(container.getMessageSource());

			ContextTrace.setLocalContext(traceContext);

			// The registered parameters include the GUID, while jobExecute below receives the
			// original jobParameters together with the already created execution.
			DaemonBatchJobParametersMng.setCurrentJobParameters(job.getName(), addedJobParameters);

			JobExecutor jobExecutor = BatchApplicationContainer.getJobExecutor();
			jobExecutor.jobExecute(this, container, application, job, jobParameters, BatchType.DAEMON, false, jobExecution, null);
			
			logger.info("Job : [{}] launched with the following parameters : [{}] and the following status : [{}].", 
																		job, addedJobParameters, jobExecution.getStatus());

			return jobExecution;
		}catch(ThreadDeath e) {
			logger.info("Job : [{}] failed unexpectedly and fatally ThreadDeath with the following parameters : [{}].", 
					job, addedJobParameters);
			
			throw e;
		}catch (Throwable t) {
			// Any other failure is persisted as FAILED with the throwable in the exit description
			// and an end time, before the error propagates.
			jobExecution.upgradeStatus(BatchStatus.FAILED);
			jobExecution.setExitStatus(ExitStatus.FAILED.addExitDescription(t));
			jobExecution.setEndTime(new Date());
			jobRepository.update(jobExecution);

			try {
				logger.info("Job : [{}] failed unexpectedly and fatally with the following parameters : [{}]", job,
						addedJobParameters, t);
				// rethrow throws on every branch, so the caller gets the runtime exception or
				// error as is, and a checked one wrapped in IllegalStateException.
				rethrow(t);
			}catch(ThreadDeath o) {
				logger.info("Job : [{}] failed unexpectedly and fatally with the following parameters : [{}]", job,
						addedJobParameters, t);
				throw o;
			}
			return jobExecution;
		}finally {
			// Wakes a forced-stop thread that may be waiting on jobRepository for this job to
			// finish.
			synchronized (jobRepository) {
				if(jobRepository != null) {
					jobRepository.notify();
				}
			}
			
			// The batch context is destroyed and the class loader restored whether the job
			// succeeded or failed.
			BatchContextUtil.destoryContext();
			Thread.currentThread().setContextClassLoader(classLoader);
		}
	}
	
	/**
	 * With no worker the job is treated as already finished and an exception is thrown; otherwise
	 * the stop runs on a daemon thread and this method returns at once.
	 */
	public synchronized void forcedStopJobExecution(final SmartJobExecution jobExecution)
			throws JobInstanceAlreadyCompleteException { 
		final Worker worker = jobExecution.getWorker();
		
		if(worker == null) {
			logger.warn("request forcedStop for job [{}] is failed. job's worker is null.", jobExecution.getJobInstance().getJobName());
			throw new JobInstanceAlreadyCompleteException(jobExecution.getJobInstance().getJobName());
		}
		
		Thread th = new Thread(new Runnable() {
			public void run() {
				Collection<StepExecution> stepExecutions = jobExecution.getStepExecutions();
				
				// Suspended steps are woken and unsuspended first so they can move on and notice
				// the interrupt and stop.
				for(StepExecution stepExecution : stepExecutions) {
					if(stepExecution instanceof SmartStepExecution) {
						synchronized (stepExecution) {
							stepExecution.notify();
						}
						((SmartStepExecution) stepExecution).setSuspend(false);
					}
				}
				
				worker.interrupt();
				jobExecution.stop();
				jobRepository.update(jobExecution);
				synchronized (jobRepository) {
					if(jobRepository != null) {
						try {
							// Waits up to 10 seconds for run's finally block to notify; if that
							// notify came before this wait began, the full 10 seconds pass. An
							// interrupt ends the wait early and is ignored.
							jobRepository.wait(10000L);
						} catch (InterruptedException e) {
							;
						}
					}
				}
				// The worker is stopped and detached only after the wait, then the execution is
				// removed from the set.
				worker.stop();
				jobExecution.setWorker(null);
				
				unregisterRunningJobExecution(jobExecution);
			}
		});
		th.setDaemon(true);
		th.start();
	}
	
	/**
	 * Parameters match by identity or equals; with several matches the result is whichever the
	 * HashSet iterates last, and null when none match.
	 */
	public synchronized JobExecution getLastRunningJobExecution(String jobName, JobParameters jobParameters) {
		logger.debug("JobExecution getLastRunningJobExecution {}/{}", jobName, jobParameters);
		JobExecution lastExecution = null;
		for (JobExecution jobExecution : this.jobExecutions) {
			if (jobExecution.getJobInstance().getJobName().equals(jobName)) {
				if (jobExecution.getJobInstance().getJobParameters() == jobParameters
						|| jobExecution.getJobInstance().getJobParameters().equals(jobParameters)) {
					lastExecution = jobExecution;
				}
			}
		}
		return lastExecution;
	}
	
	/**
	 * Keeps executions of the named job whose status is ordered after COMPLETED in BatchStatus,
	 * which leaves out only COMPLETED itself.
	 */
	private synchronized List<JobExecution> getRunningJobExecutionsWithStatusGreaterThan(String jobName,
			BatchStatus minStatus) {
		List<JobExecution> executions = new ArrayList<JobExecution>();

		for (JobExecution jobExecution : this.jobExecutions) {

			if (jobExecution.getJobInstance().getJobName().equals(jobName)
					&& jobExecution.getStatus().isGreaterThan(minStatus)) {
				executions.add(jobExecution);
			}

		}
		return executions;
	}
	
	public List<JobExecution> getRunningJobExecutions(String jobIdentifier) {

		List<JobExecution> jobExecutions = getRunningJobExecutionsWithStatusGreaterThan(jobIdentifier,
				BatchStatus.COMPLETED);

		// Returns null, not an empty list, when nothing matches or when no match is still running.
		if (jobExecutions.isEmpty()) {
			return null;
		} else {
			List<JobExecution> result = new ArrayList<JobExecution>();
			for (JobExecution jobExecution : jobExecutions) {
				if (jobExecution.isRunning()) {
					result.add(jobExecution);
				}
			}
			return result.isEmpty() ? null : result;
		}

	}
	
	/**
	 * Registers a running JobExecution with this launcher.
	 */
	public synchronized void registerRunningJobExecution(JobExecution jobExecution) {
		this.jobExecutions.add(jobExecution);
	}

	/**
	 * Removes a JobExecution from the running executions of this launcher.
	 */
	public synchronized void unregisterRunningJobExecution(JobExecution jobExecution) {
		this.jobExecutions.remove(jobExecution);
	}
	
	public synchronized void clear() {
		this.jobExecutions.clear();
	}
	
	/**
	 * NestedRuntimeException is checked before RuntimeException so it is rethrown under its own
	 * type.
	 */
	private void rethrow(Throwable t) {
		if (t instanceof NestedRuntimeException) {
			throw (NestedRuntimeException) t;
		}
		else if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}
		else if (t instanceof Error) {
			throw (Error) t;
		}
		throw new IllegalStateException(t);
	}
}
