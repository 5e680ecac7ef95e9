/*
 * Launches a Spring Batch job on the calling thread. run checks for an earlier execution to decide
 * whether this is a restart, validates the parameters and creates a new JobExecution. It then
 * records the restart flag and job name in context data containers, optionally runs the batch
 * context pre-processor, and runs the common preload. Finally it executes the job through a
 * SyncTaskExecutor. For the length of run, a before-shutdown hook can stop a starting or started
 * execution and wait up to ten seconds on the jobRepository monitor, which the executing task
 * notifies when it ends.
 */
package bxm.batch.core.launch.support;

import bxm.batch.core.WrapedJobParameters;
import bxm.batch.core.constant.BatchType;
import bxm.batch.core.container.BatchApplicationContainer;
import bxm.batch.core.context.BatchCommonLoad;
import bxm.batch.core.context.BatchContextPreProcessor;
import bxm.batch.core.context.control.BasicBatchControlParameters;
import bxm.batch.core.repository.support.ExtendDataSourceAwareJobRepository;
import bxm.common.ContextTrace;
import bxm.container.ApplicationContainerLoader;
import bxm.container.LApplicationContext;
import bxm.container.ServiceTraceContextImpl;
import bxm.request.ContextHeader;

import java.util.Date;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersInvalidException;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.batch.core.repository.JobExecutionAlreadyRunningException;
import org.springframework.batch.core.repository.JobInstanceAlreadyCompleteException;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.repository.JobRestartException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.task.SyncTaskExecutor;
import org.springframework.core.task.TaskExecutor;
import org.springframework.core.task.TaskRejectedException;
import org.springframework.util.Assert;

public class SyncJobLauncher implements JobLauncher, InitializingBean{
	protected static final Logger logger = LoggerFactory.getLogger(SyncJobLauncher.class);
	
	private JobRepository jobRepository;

	/**
	 * Assigned inside the task just before job.execute, so getCurrentJobExecution returns the
	 * running execution while the job runs and the last launched one afterwards.
	 */
	private JobExecution currentJobExecution;

	private TaskExecutor taskExecutor;
	
	private DataSource dataSource;
	
	private BasicBatchControlParameters basicBatchControlParameters;
	
	private String scheduleId;

	/**
	 * Create a new {@link SyncJobLauncher}.
	 */
	public SyncJobLauncher() {
		super();
		// SyncTaskExecutor runs the task on the caller's thread, so run returns only after
		// job.execute finishes, and anything the task throws reaches run's catch blocks.
		taskExecutor = new SyncTaskExecutor();
	}

	/**
	 * Set the JobRepository.
	 * 
	 * @param jobRepository
	 */
	public void setJobRepository(JobRepository jobRepository) {
		this.jobRepository = jobRepository;
	}
	
	/**
	 * Ensure the {@link JobRepository} has been set.
	 */
	public void afterPropertiesSet() throws Exception {
		// run uses jobRepository without a null check, so this check must pass before any launch.
		Assert.notNull(jobRepository, "A JobRepository has not been set.");
	}

	public JobExecution getCurrentJobExecution() {
		return currentJobExecution;
	}

	public JobExecution run(final Job job, final JobParameters jobParameters, final DataSource dataSource
			, final BasicBatchControlParameters basicBatchControlParameters, final String scheduleId)
			throws JobExecutionAlreadyRunningException, JobRestartException,
			JobInstanceAlreadyCompleteException, JobParametersInvalidException {
		// These fields are not reset after the launch, so a later two-argument run reuses the last
		// data source, control parameters and schedule id.
		this.dataSource = dataSource;
		this.basicBatchControlParameters = basicBatchControlParameters;
		this.scheduleId = scheduleId;
		return run(job,jobParameters);
	}

	public JobExecution run(final Job job, final JobParameters jobParameters)
			throws JobExecutionAlreadyRunningException, JobRestartException,
			JobInstanceAlreadyCompleteException, JobParametersInvalidException {

		Assert.notNull(job, "The Job can not be null.");
		Assert.notNull(jobParameters, "The JobParameters can not be null.");

		// A non-null result means an execution already exists for this job name and parameters,
		// which makes this launch a restart; a job that is not restartable is refused before
		// anything is created.
		final JobExecution lastExecution = jobRepository.getLastJobExecution(job.getName(), jobParameters);
		boolean isRestart = false;
		if (lastExecution != null) {
			logger.debug("Job restartable [{}/{}].", job.getName(), job.isRestartable());
			if (!job.isRestartable()) {
				throw new JobRestartException("JobInstance already exists and is not restartable.");
			}
			isRestart = true;
		}
		// Validation runs before createJobExecution, so invalid parameters leave no new execution
		// record behind.
		job.getJobParametersValidator().validate(jobParameters);

		JobExecution jobExecution = jobRepository.createJobExecution(job.getName(), jobParameters);

		// Acts only while the execution is STARTING or STARTED: it marks it stopping, persists
		// that, then waits up to 10000 ms for the notify in the task's finally block.
		final Runnable shutdownHook = new Runnable(){
			public void run() {
				logger.debug("current job [{}] will be stopped.", job.getName());
				if ( jobExecution.getStatus() == BatchStatus.STARTING || jobExecution.getStatus() == BatchStatus.STARTED){
					jobExecution.stop();
					jobRepository.update(jobExecution);
					synchronized (jobRepository) {
				    	try {
							jobRepository.wait(10000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		// Registered before the try so that the finally block always unregisters it, whether the
		// launch succeeds, is rejected or throws.
		ApplicationContainerLoader.registerBeforeShutdownHook(shutdownHook);
		
		try {
			// Only the extended repository type receives the schedule id; other repositories skip
			// this update.
			if (jobRepository instanceof ExtendDataSourceAwareJobRepository){
				((ExtendDataSourceAwareJobRepository)jobRepository).updateExt(jobExecution,null,scheduleId);
			}
			// The cast expects the current trace context to be a ServiceTraceContextImpl; a
			// ClassCastException here is handled by the RuntimeException catch and marks the
			// execution FAILED.
			ServiceTraceContextImpl traceContext = (ServiceTraceContextImpl)ContextTrace.getCurrentContext();
			ContextHeader header = traceContext.getContextHeader();			
			header.getDataContainer().put("_IS_JOB_RESTART_", isRestart);
			//放置jobid
			LApplicationContext.getDataContainer().put("_JOB_ID_", job.getName());
			final boolean isExtend = BatchApplicationContainer.getApplicationContainer().getBatchContext().isBatchExtend(); 
			// Pre-processing runs only when batch extension is enabled; any exception it throws is
			// wrapped in a RuntimeException, so it goes through the failure handling below.
			if (isExtend){				
				WrapedJobParameters wrapedJobParameters = new WrapedJobParameters(jobParameters);
				try {
					BatchContextPreProcessor batchContextPreProcessor = BatchApplicationContainer.getContextPreProcessor();		
					/////////////////////////////初始化批量上下文//////////////////////////////////////
					batchContextPreProcessor.contextPreProcess(job.getName(), dataSource, wrapedJobParameters, BatchType.GENERAL, basicBatchControlParameters, jobExecution);
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage(),e);
				}
			}		
			
			// Runs for every launch, after any pre-processing, so it sees the context that step
			// prepared.
			BatchCommonLoad.preload(job.getName(), BatchType.GENERAL, jobParameters, jobExecution);
			
			taskExecutor.execute(new Runnable() {
				public void run() {
					try {
						logger.info("Job : [{}] launched with the following parameters : [{}].",job,jobParameters);
						currentJobExecution = jobExecution;
						job.execute(jobExecution);		
						logger.info("Job : [{}] launched with the following parameters : [{}] and the following status : [{}].",new Object[]{job,jobParameters,jobExecution.getStatus()});
					} catch (Throwable t) {
						logger.info("Job : [{}] failed unexpectedly and fatally with the following parameters : [{}]",new Object[]{job,jobParameters,t});
						// Job failures propagate to run's caller because the task runs
						// synchronously.
						rethrow(t);
					}finally{
			    		// Must lock the same monitor the shutdown hook waits on, so that notify
			    		// wakes a hook blocked at the wait.
			    		synchronized (jobRepository) {
					    	if (jobRepository != null){
					    		jobRepository.notify();
					    	}
			    		}
					}
				}
				/**
				 * Rethrow the provided {@link Throwable}.
				 */
				private void rethrow(Throwable t) {
					// RuntimeException and Error pass through unchanged; any other Throwable is
					// wrapped in IllegalStateException, because Runnable.run cannot throw checked
					// exceptions.
					if (t instanceof RuntimeException) {
						throw (RuntimeException) t;
					} else if (t instanceof Error) {
						throw (Error) t;
					} else {
						throw new IllegalStateException(t);
					}
				}
			});
		}catch (TaskRejectedException e) {
			// This catch must come before the RuntimeException catch, since TaskRejectedException
			// is a RuntimeException. Here the execution is marked FAILED, an UNKNOWN exit status
			// becomes FAILED with the cause, and the execution is returned rather than rethrown,
			// with no end time set.
			jobExecution.upgradeStatus(BatchStatus.FAILED);
			if (jobExecution.getExitStatus().equals(ExitStatus.UNKNOWN)) {
				jobExecution.setExitStatus(ExitStatus.FAILED.addExitDescription(e));
			}
			jobRepository.update(jobExecution);
		}catch (RuntimeException e) {
			// For other runtime failures the end time is also recorded and the exception is
			// rethrown after persisting, so the caller gets no JobExecution.
			jobExecution.upgradeStatus(BatchStatus.FAILED);
			if (jobExecution.getExitStatus().equals(ExitStatus.UNKNOWN)) {
				jobExecution.setExitStatus(ExitStatus.FAILED.addExitDescription(e));
			}
			jobExecution.setEndTime(new Date());
			jobRepository.update(jobExecution);
			throw e;
		}finally{
			ApplicationContainerLoader.unregisterBeforeShutdownHook(shutdownHook);
		}
		return jobExecution;
	}


}
