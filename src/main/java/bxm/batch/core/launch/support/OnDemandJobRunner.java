/*
 * Runs Spring Batch jobs on demand inside an application container and applies control commands to
 * executions that are already running. afterPropertiesSet builds the repository, launcher,
 * explorer and job registry from the container, then tries to register each Job bean of every
 * deployed application; it must run before start, runBatchCommand or clear, which all rely on the
 * fields it fills. start turns "name=value" arguments into JobParameters, optionally takes them
 * from a failed run or from the job's incrementer, and hands the job to the container's
 * JobExecutor, mapping failures to OnDemandStatus codes. runBatchCommand finds the latest running
 * execution and sets suspend, resume, commit-interval or stop state on it, while clear unregisters
 * the jobs recorded at startup.
 */
package bxm.batch.core.launch.support;

import bxm.app.Application;
import bxm.app.LightweightApplicationContext;
import bxm.batch.core.SmartJobExecution;
import bxm.batch.core.SmartStepExecution;
import bxm.batch.core.configuration.support.ManagedJobRegistry;
import bxm.batch.core.configuration.support.ReferenceApplicationJobFactory;
import bxm.batch.core.constant.BatchType;
import bxm.batch.core.container.BatchApplicationContainer;
import bxm.batch.core.context.JobExecutor;
import bxm.batch.core.explorer.support.JobExplorerFactory;
import bxm.batch.core.repository.support.JdbcContainerJobExecutionDao;
import bxm.batch.core.repository.support.JobRepositoryFactory;
import bxm.common.util.Assert;
import bxm.common.util.StringUtils;
import bxm.common.util.SystemUtils;
import bxm.common.util.concurrent.ResourceNotAvailableException;
import bxm.container.ApplicationContainer;
import bxm.container.JobRunner;
import bxm.container.OnDemandCommandOption;
import bxm.container.OnDemandStatus;
import bxm.instance.ApplicationNotFoundException;
import bxm.instance.CommandResponse;
import bxm.instance.InvalidCommandException;
import bxm.instance.NestedRuntimeException;
import bxm.transaction.UncheckedTransactionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobInstance;
import org.springframework.batch.core.JobParameter;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersIncrementer;
import org.springframework.batch.core.JobParametersInvalidException;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.configuration.support.ReferenceJobFactory;
import org.springframework.batch.core.converter.DefaultJobParametersConverter;
import org.springframework.batch.core.converter.JobParametersConverter;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.batch.core.job.AbstractJob;
import org.springframework.batch.core.launch.JobExecutionNotFailedException;
import org.springframework.batch.core.launch.JobParametersNotFoundException;
import org.springframework.batch.core.launch.NoSuchJobException;
import org.springframework.batch.core.repository.JobExecutionAlreadyRunningException;
import org.springframework.batch.core.repository.JobInstanceAlreadyCompleteException;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.repository.JobRestartException;
import org.springframework.batch.core.repository.dao.JobExecutionDao;
import org.springframework.beans.factory.InitializingBean;

public class OnDemandJobRunner implements JobRunner, InitializingBean {

	private Logger logger = LoggerFactory.getLogger(OnDemandJobRunner.class);

	/**
	 * Holds only the names whose registration succeeded in afterPropertiesSet, so clear
	 * unregisters exactly those; a name seen twice is stored once.
	 */
	private Collection<String> jobNames = new HashSet<String>();

	/**
	 * Shares jobRepository and jobExecutionDao with this runner; it launches jobs and also looks
	 * up running executions and performs forced stops for runBatchCommand.
	 */
	private OnDemandJobLauncher launcher;

	/**
	 * Maps job names to ReferenceApplicationJobFactory instances, which keep the owning
	 * application name that start needs to look up the Application.
	 */
	private ManagedJobRegistry jobLocator;

	private JobRepository jobRepository;
	
	private JobExplorer jobExplorer;
	
	/**
	 * Comes from the same repository factory as jobRepository; suspend and resume persist their
	 * flag only when it is a JdbcContainerJobExecutionDao.
	 */
	private JobExecutionDao jobExecutionDao;

	private ApplicationContainer container;

	private JobParametersConverter jobParametersConverter = new DefaultJobParametersConverter();

	/**
	 * Must be called before afterPropertiesSet, which fails its assertion when the container is
	 * null.
	 */
	public void setApplicationContainer(ApplicationContainer container) {
		this.container = container;
	}

	/**
	 * Wires every collaborator from the container in dependency order: the repository and DAO
	 * first, because the launcher and job listeners need them, then the explorer, then the
	 * registry and the job registrations.
	 */
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(this.container, "application container can not be null.");

		// The repository works on tables prefixed F_BATCH_ and creates executions under
		// read-committed isolation; the DAO and repository are taken from the same factory so both
		// see the same storage.
		JobRepositoryFactory repositoryFac = new JobRepositoryFactory();
		repositoryFac.setApplicationContainer(container);
		repositoryFac.setTablePrefix("F_BATCH_");
		repositoryFac.setIsolationLevelForCreate("ISOLATION_READ_COMMITTED");
		repositoryFac.setDataSource(container.getDataSoruce());
		repositoryFac.afterPropertiesSet();
		jobExecutionDao = repositoryFac.getJobExecutionDao();
		jobRepository = repositoryFac.getObject();
		
		// Worker pool sizes and the wait timeout come from the container and are set before the
		// launcher's own afterPropertiesSet runs.
		launcher = new OnDemandJobLauncher();
		launcher.setJobRepository(jobRepository);
		launcher.setJobExecutionDao(jobExecutionDao);
		launcher.setInitWorkerPoolSize(container.getInitWorkerPoolSize());
		launcher.setMaxWorkerPoolSize(container.getMaxWorkerPoolSize());
		launcher.setWorkerWaitTimeout(container.getWorkerWaitTimeout());
		launcher.afterPropertiesSet();

		JobExplorerFactory explorerFac = new JobExplorerFactory();
		explorerFac.setDataSource(container.getDataSoruce());

		jobExplorer = explorerFac.getObject();

		jobLocator = new ManagedJobRegistry();
		jobLocator.setApplicationContainer(container);

		// Each deployed application's lightweight context is searched for Job beans, so jobs from
		// different applications end up in one registry.
		String[] appNames = container.getDeployedApplicationNames();
		for (String appName : appNames) {
			Application application = container.lookupApplication(appName);
			LightweightApplicationContext context = application.getLightweightApplicationContext();

			// Job list
			Map<String, Job> jobs = context.getBeansOfType(Job.class);
			for (Map.Entry<String, Job> jobEntry : jobs.entrySet()) {
				// The factory binds the job to the application name it was found in; start later
				// uses that name to pick the Application to run it in.
				ReferenceJobFactory jobFactory = new ReferenceApplicationJobFactory(appName, jobEntry.getValue());
				String name = jobFactory.getJobName();

				logger.debug("Registering Job : [{}].", name);
				// A failure for one job is logged and skipped so the rest still register; the name
				// enters jobNames only after register succeeds.
				try {
					jobLocator.register(jobFactory);
					jobNames.add(name);
					
					// A new listener is made per job, and it is attached only to AbstractJob
					// subclasses; other Job implementations run without it.
					OnDemandJobExecutionListener jobExecutionListener = new OnDemandJobExecutionListener(jobRepository, launcher);
					if (jobEntry.getValue() instanceof AbstractJob) {
						((AbstractJob) jobEntry.getValue()).registerJobExecutionListener(jobExecutionListener);
					}
				} catch (Throwable fe) {
					logger.warn("Cannot register Job : [{}] configuration.", name, fe);
				}
			}
		}

	}

	/**
	 * Launches asynchronously with no schedule id.
	 */
	public OnDemandStatus start(String jobIdentifier, String[] parameters, Set<OnDemandCommandOption> opts) throws InvalidCommandException {
		return start(jobIdentifier, parameters, opts, false, null);
	}

	/**
	 * Rejects any control option with InvalidCommandException, since those belong to
	 * runBatchCommand; otherwise launches the job and reports a status, returning error statuses
	 * instead of throwing for launch failures.
	 */
	public OnDemandStatus start(String jobIdentifier, String[] parameters, Set<OnDemandCommandOption> opts, boolean sync, String scheduleId)
			throws InvalidCommandException {

		OnDemandStatus onDemandStatus = null;
		if (!(opts.contains(OnDemandCommandOption.SUSPEND) || opts.contains(OnDemandCommandOption.RESUME) || opts.contains(OnDemandCommandOption.STOP) || opts.contains(OnDemandCommandOption.STOPALL) || opts.contains(OnDemandCommandOption.ABANDON)
				|| opts.contains(OnDemandCommandOption.FORCEDSTOP))) {
			String jobName = jobIdentifier;

			// Get parameters
			Properties paramProperties = StringUtils.splitArrayElementsIntoProperties(parameters, "=");
			if (paramProperties != null) {
				String targetStep = paramProperties.getProperty("@TargetStep");
				if (StringUtils.hasText(targetStep)) {
					paramProperties.put("generatedUUID", SystemUtils.generateRandomUUID());
				}
			}
			JobParameters jobParameters = jobParametersConverter.getJobParameters(paramProperties);
			// Arguments that were supplied but converted to no parameters at all are rejected,
			// while no arguments at all simply mean an empty parameter set.
			if (parameters != null && parameters.length != 0) {
				if (jobParameters.isEmpty()) {
					throw new InvalidCommandException(CommandResponse.INVALIDCOMMAND, "Invalid Job Parameters " + Arrays.asList(parameters) + ", If parameters are provided they should be in the form name = value (no whitespace).");
				}
			}

			try {
				// restart
				if (opts.contains(OnDemandCommandOption.RESTART)) {
					JobExecution jobExecution = getLastFailedJobExecution(jobIdentifier);
					if (jobExecution == null) {
						throw new JobExecutionNotFailedException("No failed or stopped execution found for job [" + jobIdentifier + "].");
					}
					jobParameters = jobExecution.getJobInstance().getJobParameters();
					jobName = jobExecution.getJobInstance().getJobName();
				}

				// The cast holds for jobs registered by afterPropertiesSet, which only registers
				// ReferenceApplicationJobFactory instances.
				final ReferenceApplicationJobFactory jobFactory = (ReferenceApplicationJobFactory) jobLocator.getJobFactory(jobName);

				Job job = jobFactory.createJob();

				// With NEXT, the incrementer's next parameters form the base and explicit
				// arguments override equal keys; for example next run.id=5 with a supplied
				// run.id=9 launches with run.id=9.
				if (opts.contains(OnDemandCommandOption.NEXT)) {
					JobParameters nextParameters = getNextJobParameters(job);
					Map<String, JobParameter> paramMap = new HashMap<String, JobParameter>(nextParameters.getParameters());
					paramMap.putAll(jobParameters.getParameters());
					jobParameters = new JobParameters(paramMap);
				}

				Application application = container.lookupApplication(jobFactory.getApplicationName());
				JobExecutor jobExecutor = BatchApplicationContainer.getJobExecutor();
				JobExecution jobExecution = jobExecutor.jobExecute(launcher, container, application, job, jobParameters, BatchType.ONDEMAND, sync,
						null, scheduleId);

				// A synchronous run reports the finished execution's exit code, falling back to an
				// UNKNOWN status that carries the code and error text; an asynchronous run reports
				// EXECUTING at once.
				if (sync) {
					try {
						onDemandStatus = new OnDemandStatus(jobExecution.getExitStatus().getExitCode());
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
						onDemandStatus = new OnDemandStatus("UNKNOWN", "JobExitCode : " + jobExecution.getExitStatus().getExitCode() + ", Error Message : " + e.getMessage());
					}
				} else {
					onDemandStatus = OnDemandStatus.EXECUTING;
				}
				return onDemandStatus;

			} catch (Throwable e) {
				Throwable th = e;
				logger.error(th.getMessage(), th);
				
				if (th instanceof UncheckedTransactionException) 
					th = th.getCause();
				
				if (th instanceof NestedRuntimeException && ((NestedRuntimeException) th ).getCause() != null)
					th = ((NestedRuntimeException) th ).getCause();
				
				if (th instanceof  NoSuchJobException || th instanceof  ApplicationNotFoundException ) {
					logger.error("requested Job [{}] is not found.", jobIdentifier);
					return new OnDemandStatus(OnDemandStatus.NO_SUCH_JOB.getCode(), "requested Job [" + jobIdentifier + "] is not found.");
				} else if (th instanceof  ResourceNotAvailableException) {
					logger.error("resource for Job [{}] is not available.", jobIdentifier);
					return new OnDemandStatus(OnDemandStatus.NO_AVAILABLE_WORKER.getCode(), "resource for Job [" + jobIdentifier + "] is not available.");
				} else if(th instanceof JobExecutionNotFailedException ) {
					logger.error("no such job[{}] found for restart.", jobIdentifier);
					return new OnDemandStatus(OnDemandStatus.NO_SUCH_JOB.getCode(), "no such job[" + jobIdentifier + "] found for restart.");
				} else if(th instanceof JobParametersNotFoundException) {
					logger.error("job[{}] paramters not found for next.", jobIdentifier);
					return new OnDemandStatus(OnDemandStatus.NO_SUCH_JOB.getCode(), "job[" + jobIdentifier + "] paramters not found for next.");
				} else if(th instanceof JobRestartException) {
					logger.error("job[{}] is not restartable.", jobIdentifier);
					return new OnDemandStatus(OnDemandStatus.FAILED.getCode(), "job[" + jobIdentifier + "] is not restartable.");
				} else if(th instanceof JobExecutionAlreadyRunningException || th instanceof JobInstanceAlreadyCompleteException) {
					logger.error("job[{}] is already running or completed.", jobIdentifier);
					return new OnDemandStatus(OnDemandStatus.FAILED.getCode(), "job[" + jobIdentifier + "] is already running or completed.");
				} else if(th instanceof JobParametersInvalidException) {
					// jobParameters here may already be the restart or incrementer parameters
					// rather than the ones the caller passed.
					logger.error("Job parameters [{}] for Job [{}] is invalid.", jobParameters, jobIdentifier);
					return new OnDemandStatus(OnDemandStatus.FAILED.getCode(), "Job parameters [" + jobParameters + "] for Job [" + jobIdentifier + "] is invald.");
				} else {
					// Anything not matched above becomes FAILED with the unwrapped exception's
					// message.
					return new OnDemandStatus(OnDemandStatus.FAILED.getCode(), th.getMessage());
				}

			}

		} else {
			throw new InvalidCommandException(CommandResponse.INVALIDCOMMAND, "control command[suspend, resume, stop, stopall, forcedstop, abandon] is not supported.");
		}
	}

	/**
	 * The first argument is the job identifier and the rest are name=value parameters used to pick
	 * the running execution; the command selects the action.
	 */
	public void runBatchCommand(String command, String... args) throws InvalidCommandException {
		// First argument is the job name, the rest are job parameters
		List<String> params = new ArrayList<String>();

		String jobName = null;
		int count = 0;
		// The counter only separates the first argument from the rest; args in order ["job1",
		// "a=1", "b=2"] give jobName job1 and two parameters.
		for (String arg : args) {
			switch (count) {
			case 0:
				jobName = arg;
				break;
			default:
				params.add(arg);
				break;
			}
			count++;
		}

		// No arguments at all leaves jobName null, which is rejected before any lookup.
		if (jobName == null) {
			String message = "At least 1 argements are required : appHome, applicationName,jobIdentifier.";
			logger.error(message);
			throw new InvalidCommandException(CommandResponse.INVALIDCOMMAND, "not sufficient arguments.");
		}
		
		// Abandon needs neither parameters nor a running execution: every execution returned by
		// getStoppedJobExecutions is set to ABANDONED and saved, and none found is an error.
		if ("abandon".equals(command)) {
			List<JobExecution> jobExecutions = getStoppedJobExecutions(jobName);
			if( jobExecutions != null && !jobExecutions.isEmpty()) {
				for (JobExecution jobExecution : jobExecutions) {
					jobExecution.setStatus(BatchStatus.ABANDONED);
					jobRepository.update(jobExecution);
				}
			} else {
				throw new InvalidCommandException(CommandResponse.INVALIDCOMMAND, "No stopped execution found for job [" + jobName + "]");
			}
			return;			
		}

		// The remaining arguments are converted the same way as in start, and together with the
		// name select the latest running execution that every later command acts on.
		String[] parameters = params.toArray(new String[params.size()]);
		JobParameters jobParameters = jobParametersConverter.getJobParameters(StringUtils.splitArrayElementsIntoProperties(parameters, "="));
		JobExecution lastExecution = launcher.getLastRunningJobExecution(jobName, jobParameters);
		if (lastExecution == null) {
			throw new InvalidCommandException(CommandResponse.INVALIDCOMMAND, "No running execution found for job [" + jobName + "]");
		}
		
		// Suspend sets a flag on each SmartStepExecution of the running execution; the flag is
		// written to the database only through a JdbcContainerJobExecutionDao.
		if ("suspend".equals(command)) {
			Collection<StepExecution> stepExecutions = lastExecution.getStepExecutions();
			for (StepExecution stepExecution : stepExecutions) {
				if (stepExecution instanceof SmartStepExecution) {
					((SmartStepExecution) stepExecution).setSuspend(true);
				}
			}
			logger.debug("suspend command issued.");
			if( jobExecutionDao != null && jobExecutionDao instanceof JdbcContainerJobExecutionDao) 
				((JdbcContainerJobExecutionDao) jobExecutionDao).updateJobExecutionSuspendStatus(lastExecution, true);
			
		} else if ("resume".equals(command)) {
			Collection<StepExecution> stepExecutions = lastExecution.getStepExecutions();
			for (StepExecution stepExecution : stepExecutions) {
				if (stepExecution instanceof SmartStepExecution) {
					// Object.notify requires holding the step execution's monitor; it wakes one
					// thread waiting on that object before the suspend flag is cleared.
					synchronized (stepExecution) {
						stepExecution.notify();
					}
					((SmartStepExecution) stepExecution).setSuspend(false);
				}
			}
			logger.debug("resume command issued.");
			if( jobExecutionDao != null && jobExecutionDao instanceof JdbcContainerJobExecutionDao) 
				((JdbcContainerJobExecutionDao) jobExecutionDao).updateJobExecutionSuspendStatus(lastExecution, false);
			
		} else if (command.startsWith("set") && command.indexOf(':') != -1 &&  command.indexOf('=') != -1) {
			
			// command : set:batchSize=1000
			int index = command.indexOf('=');
			int commitInterval = 0;
			try {
				// A missing or non-integer value such as "set:batchSize=abc" makes the whole
				// command invalid.
				commitInterval = Integer.parseInt(command.substring(index + 1));
			}catch(Throwable th) {
				throw new InvalidCommandException(CommandResponse.INVALIDCOMMAND, "not supported command : [" + command + "]");
			}
			
			Collection<StepExecution> stepExecutions = lastExecution.getStepExecutions();
			for (StepExecution stepExecution : stepExecutions) {
				if (stepExecution instanceof SmartStepExecution) {
					((SmartStepExecution) stepExecution).setCommitInterval(commitInterval);
				}
			}
			
			logger.debug("commitInterval command issued.");
			
		} else if ("stop".equals(command)) {
			// Stop only records STOPPING for the latest running execution in the repository;
			// nothing here interrupts the running threads.
			lastExecution.setStatus(BatchStatus.STOPPING);
			jobRepository.update(lastExecution);
			logger.debug("stop command issued.");
		} else if ("forcedstop".equals(command)) {
			try {
				// The cast assumes the launcher's executions are SmartJobExecution instances; an
				// already completed instance is reported as an invalid command.
				launcher.forcedStopJobExecution((SmartJobExecution) lastExecution);
			} catch (JobInstanceAlreadyCompleteException e) {
				throw new InvalidCommandException(CommandResponse.INVALIDCOMMAND, "job instance already completed.");
			}
			logger.debug("forcedstop command issued.");
		} else if ("stopall".equals(command)) {
			// Unlike stop, every running execution of the job is marked STOPPING, not just the
			// latest one.
			List<JobExecution> jobExecutions = launcher.getRunningJobExecutions(jobName);
			if( jobExecutions != null && !jobExecutions.isEmpty()) {
				for (JobExecution jobExecution : jobExecutions) {
					jobExecution.setStatus(BatchStatus.STOPPING);
					jobRepository.update(jobExecution);
				}
			} else {
				throw new InvalidCommandException(CommandResponse.INVALIDCOMMAND, "No running execution found for job [" + jobName + "]");
			}
			logger.debug("stopall command issued.");
		} else {
			// Any other command text, including "set" without ':' or '=', is rejected.
			throw new InvalidCommandException(CommandResponse.INVALIDCOMMAND, "control command[suspend, resume, stop, stopall, forcedstop, abandon] is supported.");
		}
	}

	/**
	 * Unregisters only the names recorded in jobNames and then empties it, so a second call does
	 * nothing.
	 */
	public void clear() {
		for (String jobName : jobNames) {
			logger.debug("Unregistering Job [{}].", jobName);
			jobLocator.unregister(jobName);
		}
		jobNames.clear();
	}
	

	/**
	 * Find the first failed or stopped job execution for the provided job.
	 */
	private JobExecution getLastFailedJobExecution(String jobIdentifier) {
		// In BatchStatus order, above STOPPING means STOPPED, FAILED, ABANDONED or UNKNOWN; the
		// first element of the collected list is returned, or null when there is none.
		List<JobExecution> jobExecutions = getJobExecutionsWithStatusGreaterThan(jobIdentifier, BatchStatus.STOPPING);
		if (jobExecutions.isEmpty()) {
			return null;
		}
		return jobExecutions.get(0);
	}
	
	/**
	 * Find all stopped, not yet abandoned job executions for the provided job.
	 */
	private List<JobExecution> getStoppedJobExecutions(String jobIdentifier) {
		
		// Above STARTED means STOPPING, STOPPED, FAILED, ABANDONED or UNKNOWN, and ABANDONED ones
		// are dropped below; null rather than an empty list signals no match, which the caller
		// checks.
		List<JobExecution> jobExecutions = getJobExecutionsWithStatusGreaterThan(jobIdentifier, BatchStatus.STARTED);
		if (jobExecutions.isEmpty()) {
			return null;
		}
		
		List<JobExecution> result = new ArrayList<JobExecution>();
		for (JobExecution jobExecution : jobExecutions) {
			if (jobExecution.getStatus() == BatchStatus.ABANDONED) {
				continue;
			}
			result.add(jobExecution);
		}
		return result.isEmpty() ? null : result;
	}

	/**
	 * Find the next job parameters from the job incrementer.
	 */
	private JobParameters getNextJobParameters(Job job) throws JobParametersNotFoundException {
		String jobIdentifier = job.getName();
		JobParameters jobParameters;
		// Only the single most recent instance is fetched; its parameters feed the incrementer,
		// while a job with no instances starts from empty parameters.
		List<JobInstance> lastInstances = jobExplorer.getJobInstances(jobIdentifier, 0, 1);
		JobParametersIncrementer incrementer = job.getJobParametersIncrementer();
		// NEXT needs an incrementer; without one, or when the first getNext returns null,
		// JobParametersNotFoundException is thrown and start maps it to NO_SUCH_JOB.
		if (incrementer == null) {
			throw new JobParametersNotFoundException("No job parameters incrementer found for job = " + jobIdentifier);
		}
		if (lastInstances.isEmpty()) {
			// Start from a completely clean sheet
			jobParameters = incrementer.getNext(new JobParameters());
			if (jobParameters == null) {
				throw new JobParametersNotFoundException("No bootstrap parameters found from incrementer for job = " + jobIdentifier);
			}
		} else {
			jobParameters = incrementer.getNext(lastInstances.get(0).getJobParameters());
		}
		return jobParameters;
	}

	private List<JobExecution> getJobExecutionsWithStatusGreaterThan(String jobIdentifier, BatchStatus minStatus) {
		// A numeric identifier is taken as an execution id and checked alone; for example "42"
		// yields execution 42 if its status passes the filter, else an empty list.
		Long executionId = getLongIdentifier(jobIdentifier);

		if (executionId != null) {
			JobExecution jobExecution = jobExplorer.getJobExecution(executionId);
			if (jobExecution != null && jobExecution.getStatus().isGreaterThan(minStatus)) {
				return Arrays.asList(jobExecution);
			} else {
				return Collections.emptyList();
			}
		}
		// Otherwise job instances are paged 100 at a time until an empty page, collecting every
		// execution of every instance whose status is above minStatus.
		int start = 0;
		int count = 100;
		List<JobExecution> executions = new ArrayList<JobExecution>();
		List<JobInstance> lastInstances = jobExplorer.getJobInstances(jobIdentifier, start, count);
		while (!lastInstances.isEmpty()) {
			for (JobInstance jobInstance : lastInstances) {
				List<JobExecution> jobExecutions = jobExplorer.getJobExecutions(jobInstance);
				if (jobExecutions == null || jobExecutions.isEmpty()) {
					continue;
				}
				for (JobExecution jobExecution : jobExecutions) {
					if (jobExecution.getStatus().isGreaterThan(minStatus)) {
						executions.add(jobExecution);
					}
				}
			}

			start += count;
			lastInstances = jobExplorer.getJobInstances(jobIdentifier, start, count);
		}
		return executions;
	}

	/**
	 * Returns null for anything that is not a valid long, so a job whose name is only digits would
	 * be treated as an execution id.
	 */
	private Long getLongIdentifier(String jobIdentifier) {
		Long executionId;
		try {
			executionId = new Long(jobIdentifier);
		} catch (NumberFormatException ex) {
			// Not a number - but that's ok, it might be a job name
			executionId = null;
		}
		return executionId;
	}

}
