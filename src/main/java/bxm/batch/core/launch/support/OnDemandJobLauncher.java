/*
 * Launches Spring Batch jobs on demand on threads borrowed from a pooled worker source, either
 * returning at once or polling until the job finishes. Each run first checks restartability,
 * validates parameters, takes a worker and creates the JobExecution under a class-wide lock, then
 * hands ondemandBatchRun to the worker. ondemandBatchRun builds a per-job context, class loader,
 * optional per-execution log file and pre/post processing around job.execute, and restores thread
 * state afterwards. forcedStopJobExecution interrupts that worker and waits on the jobRepository
 * monitor, which ondemandBatchRun's cleanup notifies. A synchronized set of registered executions
 * backs the running-execution queries.
 */
package bxm.batch.core.launch.support;

import bxm.app.Application;
import bxm.batch.BatchApplicationContext;
import bxm.batch.core.SmartJobExecution;
import bxm.batch.core.SmartStepExecution;
import bxm.batch.core.WrapedJobParameters;
import bxm.batch.core.constant.BatchType;
import bxm.batch.core.container.BatchApplicationContainer;
import bxm.batch.core.context.BatchCommonLoad;
import bxm.batch.core.context.BatchContextPreProcessor;
import bxm.batch.core.context.BatchPostProcessor;
import bxm.batch.core.context.control.BatchControlParameters;
import bxm.batch.core.context.util.BatchLogUtil;
import bxm.batch.core.repository.support.JdbcContainerJobExecutionDao;
import bxm.batch.core.step.BxmDefaultStepListener;
import bxm.common.Context;
import bxm.common.ContextTrace;
import bxm.common.ServiceStatus;
import bxm.common.logging.ApplicationLogLevel;
import bxm.common.util.StringUtils;
import bxm.common.util.SystemUtils;
import bxm.common.util.concurrent.ResourceNotAvailableException;
import bxm.common.util.concurrent.ResourceTimedOutException;
import bxm.common.util.concurrent.RuntimeExceptionHandler;
import bxm.common.util.concurrent.TargetClosedException;
import bxm.common.util.concurrent.pool.PooledWorkerSource;
import bxm.common.util.concurrent.pool.WorkerSourceBuilder;
import bxm.common.util.concurrent.worker.Worker;
import bxm.container.ApplicationContainer;
import bxm.container.ApplicationContextTrace;
import bxm.container.LApplicationContext;
import bxm.container.ServiceTraceContextImpl;
import bxm.context.SpringLightweightApplicationContext;
import bxm.instance.NestedRuntimeException;
import bxm.request.ContextHeader;

import java.io.File;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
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
import org.springframework.batch.core.repository.dao.JobExecutionDao;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;

public class OnDemandJobLauncher implements JobLauncher, InitializingBean {
	/**
	 * Non-static, so each launcher instance has its own logger; it is also used from worker
	 * threads and the pool's error handler.
	 */
	private Logger logger = LoggerFactory.getLogger(OnDemandJobLauncher.class);
	
	private JobRepository jobRepository;
	
	private JobExecutionDao jobExecutionDao;
	
	/**
	 * Registered executions, guarded by this instance's monitor: every method that reads or
	 * changes the set is synchronized.
	 */
	private Set<JobExecution> jobExecutions = new HashSet<JobExecution>();
	/**
	 * Initial and maximum pool sizes; read only in afterPropertiesSet, so changing them after the
	 * pool is built has no effect.
	 */
	private int initWorkerPoolSize = 30;
	private int maxWorkerPoolSize = 50;
	/**
	 * Passed to lookupWorker as the longest wait for a free worker before the run fails with
	 * ResourceNotAvailableException.
	 */
	private long workerWaitTimeout = 5000l;
	private PooledWorkerSource workerSource;
	
	/**
	 * Must run before any run call, since workerSource stays null until here; builds the pool
	 * named after the class's short name with the configured sizes.
	 */
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(jobRepository, "A JobRepository has not been set.");
		workerSource = WorkerSourceBuilder.buildWorkerPool(ClassUtils.getShortName(getClass()), initWorkerPoolSize, maxWorkerPoolSize, new RuntimeExceptionHandler() {
			
			// Runtime exceptions that escape a worker's task are only logged here, so an async
			// caller never sees them.
			@Override
			public void handle(RuntimeException re) {
				logger.error("on demand asynchronous batch job execution error[{}].", new Object[] {re.getMessage(), re});
			}
		});
	}
	
	public void setJobRepository(JobRepository jobRepository) {
		this.jobRepository = jobRepository;
	}
	public void setJobExecutionDao(JobExecutionDao jobExecutionDao) {
		this.jobExecutionDao = jobExecutionDao;
	}
	
	public void setInitWorkerPoolSize(int initWorkerPoolSize) {
		this.initWorkerPoolSize = initWorkerPoolSize;
	}
	
	public void setMaxWorkerPoolSize(int maxWorkerPoolSize) {
		this.maxWorkerPoolSize = maxWorkerPoolSize;
	}
	
	public void setWorkerWaitTimeout(long workerWaitTimeout) {
		this.workerWaitTimeout = workerWaitTimeout;
	}
	
	/**
	 * JobLauncher entry point: always asynchronous, using the current container and application,
	 * with no control parameters or schedule id.
	 */
	public JobExecution run(final Job job, JobParameters jobParameters) throws JobExecutionAlreadyRunningException, JobRestartException, JobInstanceAlreadyCompleteException,
			JobParametersInvalidException {
		return run(BatchApplicationContainer.getApplicationContainer(), ApplicationContextTrace.getCurrentApplication(), job, jobParameters, false, null);
	}
	
	/**
	 * Same as the full overload with no BatchControlParameters, so the application's own log level
	 * is used.
	 */
	public JobExecution run(final ApplicationContainer container, final Application application,
			final Job job, final JobParameters jobParameters, final boolean sync, final String scheduleId) throws JobExecutionAlreadyRunningException, 
						JobRestartException, JobInstanceAlreadyCompleteException, JobParametersInvalidException, ResourceNotAvailableException {
		return run(container, application, job, jobParameters, null, sync, scheduleId);
	}
	
	/**
	 * @param sync
	 *            비동기, 동기여부
	 */
	public JobExecution run(final ApplicationContainer container, final Application application,
			final Job job, final JobParameters jobParameters, final BatchControlParameters batchControlParameters, final boolean sync, final String scheduleId) 
						throws JobExecutionAlreadyRunningException, JobRestartException, JobInstanceAlreadyCompleteException, JobParametersInvalidException, ResourceNotAvailableException {
		
		// Both asserts throw IllegalArgumentException before any lock is taken or worker borrowed.
		Assert.notNull(job, "The Job can not be null.");
		Assert.notNull(jobParameters, "The JobParameters can not be null.");
		
		final JobExecution jobExecution; 
		final boolean isRestart;
		Worker worker = null;
		
		// Locks on the class rather than the instance, so restart checks and execution creation
		// are serialized across all launcher instances in the class loader.
		synchronized (OnDemandJobLauncher.class) {
			try {
				// A non-null last execution for the same name and parameters means this is a
				// restart, allowed only when the job is restartable.
				JobExecution lastExecution = jobRepository.getLastJobExecution(job.getName(), jobParameters);
				boolean isJobRestart = false;
				
				if (lastExecution != null) {
					logger.debug("Job restartable [{}/{}].", job.getName(), job.isRestartable());
					if (job.isRestartable() == false) {
						throw new JobRestartException("JobInstance already exists and is not restartable.");
					}
					isJobRestart = true;
				}
				isRestart = isJobRestart;
				
				// Validation and worker lookup come before createJobExecution, so invalid
				// parameters or a busy pool leave no new execution in the repository.
				job.getJobParametersValidator().validate(jobParameters);
				worker = workerSource.lookupWorker(workerWaitTimeout);
				jobExecution = jobRepository.createJobExecution(job.getName(), jobParameters);
			} catch (InterruptedException e) {
				logger.error("worker for job[{}] is interrupted.", new Object[] {job.getName(), e});
				throw new ResourceNotAvailableException(e.getMessage(), e);
			} catch (ResourceTimedOutException e) {
				logger.error("worker waiting for job[{}] is timedout.", new Object[] {job.getName(), e});
				throw new ResourceNotAvailableException(e.getMessage(), e);
			} catch (Exception e) {
				if (worker != null) {
					workerSource.release(worker);
				}
				throw e;
			}
		}
		
		// Read on the calling thread and reapplied inside the worker, since the worker thread does
		// not share the caller's value.
		final String domainId = BatchApplicationContext.getDomainId();
		
		try {
		if(sync){
			// 동기
			jobExecution.setExitStatus(ExitStatus.EXECUTING);
			worker.start(new Runnable() {
				@Override
				public void run() {
					try {
						BatchApplicationContext.setOndemandDomainId(domainId);
						ondemandBatchRun(container, application, job, jobParameters, jobExecution, batchControlParameters, isRestart, scheduleId);
					}catch(Exception e){
						throw e;
					}finally {
						try {
							// Errors while clearing the domain id are swallowed so they cannot
							// replace the job's own exception.
							BatchApplicationContext.clearOndemandDomainId();
						}catch(Exception e){
						}
					}
				}
			});
			
			// Attaching the worker lets forcedStopJobExecution find the thread to interrupt; a
			// plain JobExecution cannot be force-stopped this way.
			if(jobExecution instanceof SmartJobExecution) 
				((SmartJobExecution)jobExecution).setWorker(worker);
			
			// Polls every 500 ms; interrupts are ignored, so the caller cannot abort the wait by
			// interrupting this thread.
			while(true) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException ignore) {
				}
				// Stops waiting once the job is no longer running or its exit status differs from
				// EXECUTING, for example COMPLETED or FAILED.
				if(jobExecution.isRunning() == false || ExitStatus.EXECUTING.compareTo(jobExecution.getExitStatus()) != 0) {
					break;
				}
			}
			logger.info("#### isRunning : {}", jobExecution.isRunning());
			logger.info("#### getExitStatus : {}", jobExecution.getExitStatus());
		} else {
			// 비동기
			worker.start(new Runnable() {
				@Override
				public void run() {
					BatchApplicationContext.setOndemandDomainId(domainId);
					ondemandBatchRun(container, application, job, jobParameters, jobExecution, batchControlParameters, isRestart, scheduleId);
				}
			});
			
			// Set after start, so a forced stop right after an async launch may still find no
			// worker.
			if(jobExecution instanceof SmartJobExecution) 
				((SmartJobExecution)jobExecution).setWorker(worker);
		}
		return jobExecution; 
		
		} catch (IllegalArgumentException e) {
			logger.error("invalid wait timeout[{}] provided for job[{}].", new Object[] {workerWaitTimeout, job.getName(), e});
			throw e;
		} catch (TargetClosedException e) {
			logger.error("worker pool is closed for job[{}].", new Object[] {job.getName(), e});
			throw new ResourceNotAvailableException(e.getMessage(), e);
		}
	}
	
	/**
	 * Runs on the worker thread; sets up context, class loader and logging for one execution, runs
	 * the job, then undoes that thread state in finally.
	 */
	private void ondemandBatchRun(ApplicationContainer container, Application application, Job job, 
									JobParameters jobParameters, JobExecution jobExecution, 
									BatchControlParameters batchControlParameters, boolean isRestart, String scheduleId){
		// Extended mode turns on commit-interval overrides, the context preprocessor, the extra
		// execution record and the post-processor.
		boolean isExtend = BatchApplicationContainer.getApplicationContainer().getBatchContext().isBatchExtend();
		// Saved so the finally block can restore the worker's class loader after the application's
		// loader is installed.
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		try{
			// The header class named by the container is loaded and instantiated reflectively, so
			// it needs an accessible no-argument constructor.
			ContextHeader cHeader = (ContextHeader)(Thread.currentThread().getContextClassLoader().loadClass(container.getRequestHeaderClassName()).newInstance());
			cHeader.setRemoteAddr(InetAddress.getLocalHost().getHostAddress());
			cHeader.set("userId", job.getName());
			
			// Job parameters and the restart flag are stored under fixed keys in the header's data
			// container.
			cHeader.getDataContainer().put("BIZ_PARAMS", jobParameters);
			cHeader.getDataContainer().put("_IS_JOB_RESTART_", isRestart);
			
			//로그레벨 결정
			ApplicationLogLevel setLogLevel = null;
			// A log level in the control parameters overrides the application's; with no control
			// parameters or no level there, the application level is used.
			if(batchControlParameters == null){
				setLogLevel = application.getLogLevel();
			}else{
				setLogLevel = batchControlParameters.getLogLevel() == null ? application.getLogLevel(): batchControlParameters.getLogLevel();
			}
			
			// ApplicationContextTrace 처리
			ApplicationContextTrace.setCurrentApplication(application);
			// Job code runs with the application's class loader, so its classes and resources
			// resolve from that application.
			Thread.currentThread().setContextClassLoader(((SpringLightweightApplicationContext) application.getLightweightApplicationContext()).getClassLoader());
			
			// Context 생성
			ServiceTraceContextImpl traceContext = new ServiceTraceContextImpl(
						SystemUtils.generateGUID(), 
						application.getApplicationName(), 
						job.getName(), 
						job.getName(), 
						setLogLevel, 
						"batch", 
						"localhost", 
						ServiceStatus.STARTED, 
						System.currentTimeMillis(), 
						-1l, 
						-1l, 
						container.getNodeName(),
						container.getContainerName(),
						container.getContextName(),
						container.getSystemMode());
			
			// The header travels with the trace context, which becomes the thread's local context
			// at the ContextTrace.setLocalContext call.
			traceContext.setContextHeader(cHeader); //ContextHeader 저장
			traceContext.setMessageSource(container.getMessageSource());	//MessageSource 셋팅
			
			String loggingHome = container.getExclusiveLoggingHome();
			logger.info("configured logging parent for batch job[{}] is [{}]", job.getName(), loggingHome);
			// A per-execution log file is made only when an exclusive logging home has text;
			// otherwise no appender is set.
			if (StringUtils.hasText(loggingHome)) {
				DateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
				// Appender name is job name, job id and a millisecond timestamp, so repeated runs
				// of the same job get distinct names.
				String appenderName = jobExecution.getJobInstance().getJobName() + "_" + jobExecution.getJobId() + "_" + df.format(new Date());
				if(loggingHome.endsWith(File.separator) == false)
					loggingHome += File.separator;
				// Each job gets its own subdirectory, so a home of "/logs" and job "sample" gives
				// the directory "/logs/sample".
				loggingHome = loggingHome + jobExecution.getJobInstance().getJobName();
				
				File loggingDir = new File(loggingHome);
				// The directory is created on demand; if creation fails, only a warning is logged
				// and the job runs without a private log file.
				if (loggingDir.exists() || loggingDir.mkdirs() ) {
					String fileName = loggingDir.getAbsolutePath();
					if (fileName.endsWith(File.separator) == false) {
						fileName += File.separator;
					}
					fileName = StringUtils.applyRelativePath(fileName, appenderName + ".log");
					
					Layout layout = new PatternLayout("[%d{yy/MM/dd HH:mm:ss,SSS}] [%p] [%F:%L] %m%n");
					
					FileAppender appender = new FileAppender();
					appender.setName(appenderName);
					appender.setFile(fileName);
					// Overwrites any existing file; flushing each event keeps the file current
					// while the job runs.
					appender.setAppend(false);
					appender.setLayout(layout);	
					appender.setImmediateFlush(true);	//immediate 출력
					
					//threshold
					if(setLogLevel != null) {
						appender.setThreshold(Level.toLevel(setLogLevel.level()));
					} else if(application.getLogLevel() != null) {
						appender.setThreshold(Level.toLevel(application.getLogLevel().level()));
					}
					// Applies the settings and opens the file; the appender is closed in the
					// finally block.
					appender.activateOptions();
					traceContext.setExclusiveLoggingAppender(appender); //현재의 logging 셋팅
					// Records the path so the extended branch can store it in the execution
					// record.
					cHeader.getDataContainer().put("_ONDEAMND_LOGFILE_", fileName);
					logger.info("log file for batch job execution [{}/{}] is [{}].", new Object[] {jobExecution.getJobInstance().getJobName(), jobExecution.getJobId(), fileName});
				} else {
					logger.warn("log file dir[{}] appender for batch job execution[{}/{}] is failed.", new Object[] {loggingDir, jobExecution.getJobInstance().getJobName(), jobExecution.getJobId()});
				}
				
			}
			
			logger.info("Job : [{}] launched with the following parameters : [{}].", new Object[]{job, jobParameters});
			ContextTrace.setLocalContext(traceContext); //Context Local save
			
			//Job 로깅
			logger.info("Job : [{}] launched with the following parameters : [{}].", new Object[]{job, jobParameters});
			BatchLogUtil.startJobLog(job.getName());
			// The job name and, when present, the schedule id go into the application data
			// container for code that runs during the job.
			LApplicationContext.getDataContainer().put("_JOB_ID_", job.getName());
			if(StringUtils.hasText(scheduleId)){
				LApplicationContext.getDataContainer().put("_SCHEDULE_EXEC_ID_", scheduleId);
			}
			
		if(isExtend){
			// 커밋건수 map으로 재처리
			if(batchControlParameters != null){
				// A non-empty commit configuration is parsed into per-step commit counts under a
				// fixed key.
				if(StringUtils.hasText(batchControlParameters.getCommitCfgList())){ 
					Map<String, Integer> stepCommitCounts = BxmDefaultStepListener.setCommitIntervalUtil(batchControlParameters.getCommitCfgList());
					LApplicationContext.getDataContainer().put("_CMMT_INTRVL_DC_NM_", stepCommitCounts);
				}
			}
			// The preprocessor receives wrapped parameters, not the original JobParameters object.
			WrapedJobParameters wrapedJobParameters = new WrapedJobParameters(jobParameters);
			//잡전처리기
			BatchContextPreProcessor batchContextPreProcessor = BatchApplicationContainer.getContextPreProcessor();
			batchContextPreProcessor.contextPreProcess(job.getName(), container.getDataSoruce(), wrapedJobParameters, BatchType.ONDEMAND, batchControlParameters, jobExecution);
            
			// Logfile path 
			Object fileName = cHeader.getDataContainer().get("_ONDEAMND_LOGFILE_");
			// The execution record gains the log path and schedule id only when the DAO is the
			// JDBC container DAO; the log path is null if no file was made.
			if(jobExecutionDao != null && (jobExecutionDao instanceof JdbcContainerJobExecutionDao) && isExtend){
				((JdbcContainerJobExecutionDao)jobExecutionDao).updateJobExecutionExt(jobExecution, (fileName == null) ? null : (String)fileName, scheduleId);
			}
		}
			
			// Runs for every execution, extended or not, right before the job starts.
			BatchCommonLoad.preload(job.getName(), BatchType.ONDEMAND, jobParameters, jobExecution);
			
			job.execute(jobExecution);
			
			logger.info("Job : [{}] launched with the following parameters : [{}] and the following status : [{}].",
					new Object[] {job, jobParameters, jobExecution.getStatus()});
			
		} catch (final ThreadDeath td) {
			logger.info("Job : [{}] failed unexpectedly and fatally ThreadDeath with the following parameters : [{}].", new Object[]{job, jobParameters});
			throw td;
		}
		catch (final Throwable t) {
			logger.info("Job : [{}] failed unexpectedly and fatally with the following parameters : [{}]", new Object[]{job, jobParameters, t});
			jobExecution.upgradeStatus(BatchStatus.FAILED);
			jobExecution.setExitStatus(ExitStatus.FAILED.addExitDescription(t));
			jobExecution.setEndTime(new Date());
			jobRepository.update(jobExecution);
			rethrow(t);
		}
		finally{
			// Cleanup runs whether the job completed, failed or was stopped.
			BatchLogUtil.endJobLog(jobExecution);
			
			if(isExtend){
				//잡후처리기
				try{
					BatchPostProcessor batchPostProcessor = BatchApplicationContainer.getPostProcessor();
					batchPostProcessor.postProcess(job.getName(), container.getDataSoruce(), jobParameters, jobExecution, BatchType.ONDEMAND, batchControlParameters);
				}catch(Exception e){
					logger.error(e.getMessage(), e);
				}
			}
			
			// Wakes a forcedStopJobExecution thread waiting on the repository monitor, so it can
			// finish stopping without the full timeout.
			synchronized(jobRepository){
				if(jobRepository != null) {
					jobRepository.notify();
				}
			}
			// The appender is read from the context before the context is removed, then closed
			// after the thread state is restored.
			Context context = ContextTrace.getCurrentContext();
			Appender exclusiveLoggingAppender = context != null ? context.getExclusiveLoggingAppender() : null;
			ApplicationContextTrace.removeCurrentApplication();
			ContextTrace.removeLocalContext();
			Thread.currentThread().setContextClassLoader(classLoader);
			if (exclusiveLoggingAppender != null) {
				exclusiveLoggingAppender.close();
			}
		}
	}
	
	/**
	 * Rethrows unchecked throwables unchanged; checked ones are wrapped in IllegalStateException
	 * because run cannot declare them.
	 */
	private void rethrow(Throwable t) {
		if (t instanceof NestedRuntimeException) {
			throw (NestedRuntimeException)t;
		} else if (t instanceof RuntimeException) {
			throw (RuntimeException)t;
		} else if (t instanceof Error) {
			throw (Error)t;
		}
		throw new IllegalStateException(t);
	}
	
	/**
	 * Returns at once; the stop runs on a daemon thread. A missing worker means the execution was
	 * not launched with an attached worker here or has already been stopped.
	 */
	public synchronized void forcedStopJobExecution(final SmartJobExecution jobExecution) throws JobInstanceAlreadyCompleteException {
		final Worker worker = jobExecution.getWorker();
		if (worker == null) {
			logger.warn("request forcedStop for job [{}] is failed. job's worker is null.", jobExecution.getJobInstance().getJobName());
			throw new JobInstanceAlreadyCompleteException(jobExecution.getJobInstance().getJobName());
		}
		
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				// Each suspended SmartStepExecution is notified and unsuspended first, so a step
				// blocked waiting can reach the interrupt.
				Collection<StepExecution> stepExecutions = jobExecution.getStepExecutions();
				for (StepExecution stepExecution : stepExecutions) {
					if (stepExecution instanceof SmartStepExecution) {
						synchronized(stepExecution) {
							stepExecution.notify();
						}
						((SmartStepExecution)stepExecution).setSuspend(false);
					}
				}
				// Interrupt, stop the execution, then persist the stopped status before waiting
				// for the job thread to finish.
				worker.interrupt();
				jobExecution.stop();
				jobRepository.update(jobExecution);
				
				synchronized(jobRepository) {
					if(jobRepository != null) {
						try {
							// Waits up to ten seconds for the notify from ondemandBatchRun's
							// cleanup, then stops the worker anyway.
							jobRepository.wait(10000);
						} catch (InterruptedException ignore) {
						}
					}
				}
				worker.stop();
				// Clearing the worker makes a second forced stop on this execution fail with
				// JobInstanceAlreadyCompleteException.
				jobExecution.setWorker(null);
				unregisterRunningJobExecution(jobExecution);
			}
		});
		th.setDaemon(true);
		th.start();
		
	}
	
	/**
	 * Matches by job name and by parameters, either the same object or equal; with several matches
	 * the set's iteration order decides which is returned.
	 */
	public synchronized JobExecution getLastRunningJobExecution(String jobName, JobParameters jobParameters) {
		logger.debug("JobExecution getLastRunningJobExecution {}/{}", jobName, jobParameters);
		JobExecution lastExecution = null;
		for (JobExecution jobExecution : jobExecutions) {
			if (jobExecution.getJobInstance().getJobName().equals(jobName)) {
				if (jobExecution.getJobInstance().getJobParameters() == jobParameters ||
						jobExecution.getJobInstance().getJobParameters().equals(jobParameters)) {
					lastExecution = jobExecution;
				}
			}
		}
		return lastExecution;
	}
	
	/**
	 * Relies on BatchStatus ordering; with COMPLETED as minimum, only statuses ordered after
	 * COMPLETED are returned.
	 */
	private synchronized List<JobExecution> getRunningJobExecutionsWithStatusGreaterThan(String jobName, BatchStatus minStatus) {
		List<JobExecution> executions = new ArrayList<JobExecution>();
		for (JobExecution jobExecution : jobExecutions) {
			if (jobExecution.getJobInstance().getJobName().equals(jobName) && jobExecution.getStatus().isGreaterThan(minStatus)) {
				executions.add(jobExecution);
			}
		}
		return executions;
	}

	@SuppressWarnings("deprecation")
	public List<JobExecution> getRunningJobExecutions(String jobIdentifier) {
		List<JobExecution> jobExecutions = getRunningJobExecutionsWithStatusGreaterThan(jobIdentifier, BatchStatus.COMPLETED);
		if (jobExecutions.isEmpty()) {
			return null;
		}
		List<JobExecution> result = new ArrayList<JobExecution>();
		for (JobExecution jobExecution : jobExecutions) {
			if (jobExecution.isRunning()) {
				result.add(jobExecution);
			}
		}
		return result.isEmpty()? null : result;
	}
	
	/**
	 * Executions enter this set only through this method; run and ondemandBatchRun never add to
	 * it.
	 */
	public synchronized void registerRunningJobExecution(JobExecution jobExecution) {
		jobExecutions.add(jobExecution);
	}
	
	public synchronized void unregisterRunningJobExecution(JobExecution jobExecution) {
		jobExecutions.remove(jobExecution);
	}
	
	/**
	 * Empties the registry without stopping or touching any execution.
	 */
	public synchronized void clear() {
		jobExecutions.clear();
	}
}
