/*
 * Connects the container's deployed applications to Spring Batch launching and run-time control.
 * afterPropertiesSet needs the container set first. It builds the repository, launcher, explorer
 * and job registry, then registers the Job beans found in each deployed application's context,
 * skipping any that fail. The other methods rely on those objects, so it must run before them.
 * start turns name=value strings into JobParameters, finds the job's factory and owning
 * application in the registry, and runs the job through the launcher; launch failures come back as
 * a FAILED exit status instead of an exception. runBatchCommand finds the target executions by job
 * name, then suspends, resumes, changes the commit interval, stops, force-stops or abandons them,
 * writing status changes through the shared repository.
 */
package bxm.batch.core.launch.daemon;

import bxm.app.Application;
import bxm.app.LightweightApplicationContext;
import bxm.batch.core.SmartJobExecution;
import bxm.batch.core.SmartStepExecution;
import bxm.batch.core.configuration.support.ManagedJobRegistry;
import bxm.batch.core.configuration.support.ReferenceApplicationJobFactory;
import bxm.batch.core.context.control.DaemonControlParameters;
import bxm.batch.core.explorer.support.JobExplorerFactory;
import bxm.batch.core.repository.support.DaemonJobRepositoryFactory;
import bxm.batch.core.repository.support.JdbcContainerJobExecutionDao;
import bxm.batch.core.repository.support.JobRepositoryFactory;
import bxm.common.util.Assert;
import bxm.common.util.StringUtils;
import bxm.common.util.SystemUtils;
import bxm.common.util.concurrent.ResourceNotAvailableException;
import bxm.container.ApplicationContainer;
import bxm.container.JobRunner;
import bxm.container.LApplicationContext;
import bxm.instance.ApplicationNotFoundException;
import bxm.instance.CommandResponse;
import bxm.instance.InvalidCommandException;
import bxm.instance.NestedRuntimeException;
import bxm.transaction.UncheckedTransactionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobInstance;
import org.springframework.batch.core.JobParameters;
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

/**
 * bxm instance controller compatible job runner.jobLauncher is replaced to DaemonBatchJobLauncher.
 */
public class DaemonJobRunner implements JobRunner, InitializingBean {
	
	private Logger logger = LoggerFactory.getLogger(DaemonJobRunner.class);
	
	/**
	 * Holds only the names whose registration succeeded in afterPropertiesSet; clear unregisters
	 * exactly these, so a job that failed to register is never unregistered.
	 */
	private Collection<String> jobNames = new HashSet<String>();
	
	/**
	 * Built in afterPropertiesSet rather than injected, so it is null until initialization has
	 * run.
	 */
	private DaemonBatchJobLauncher launcher;
	private ManagedJobRegistry jobLocator;
	private JobRepository jobRepository;
	private JobExplorer jobExplorer;
	
	/**
	 * Taken from the repository factory; used only to persist the suspend flag, and only when it
	 * is the JDBC container variant.
	 */
	private JobExecutionDao jobExecutionDao;
	
	private ApplicationContainer container;
	
	/**
	 * Used by both start and the control commands, so both read name=value arguments into
	 * JobParameters the same way.
	 */
	private JobParametersConverter jobParametersConverter = new DefaultJobParametersConverter();
	
	private JobRepositoryFactory jobRepositoryFactory;
	
	/**
	 * application container.
	 * @param container
	 */
	public void setApplicationContainer(ApplicationContainer container){
		this.container = container;
	}

	public JobRepository getJobRepository() {
		return jobRepository;
	}

	/**
	 * afterPropertiesSet replaces this with the repository from the factory, so a value set here
	 * before initialization does not survive it.
	 */
	public void setJobRepository(JobRepository jobRepository) {
		this.jobRepository = jobRepository;
	}
	
	public DaemonBatchJobLauncher getJobLauncher(){
		return launcher;
	}
	
	public JobRepositoryFactory getJobRepositoryFactory(){
		return jobRepositoryFactory;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// The container supplies the data source and the deployed applications used below, so it
		// must be set before initialization.
		Assert.notNull(container, "application container can not be null.");
		
		// The DAO and the repository below are both taken from this one factory instance.
		DaemonJobRepositoryFactory repositoryFac = (DaemonJobRepositoryFactory)LApplicationContext.getBean("&jobRepository");
		
		this.jobRepositoryFactory = repositoryFac;
		this.jobExecutionDao      = repositoryFac.getJobExecutionDao();
		
		this.jobRepository = repositoryFac.getObject();
		
		// The launcher gets the same repository, so the executions it creates are the ones
		// runBatchCommand later updates through jobRepository.
		launcher = new DaemonBatchJobLauncher();
		launcher.setJobRepository(this.jobRepository);
		launcher.afterPropertiesSet();
		
		JobExplorerFactory explorerFac = new JobExplorerFactory();
		// The explorer reads from the container's data source; it is what the abandon command uses
		// to find stopped executions.
		explorerFac.setDataSource(container.getDataSoruce());
		
		jobExplorer = explorerFac.getObject();
		
		jobLocator = new ManagedJobRegistry();
		jobLocator.setApplicationContainer(container);
		
		// Each Job bean is wrapped in a factory that remembers its application name; start reads
		// that name back to find the application to run the job in.
		String[] appNames = container.getDeployedApplicationNames();
		for(String appName : appNames){
			Application application = container.lookupApplication(appName);
			LightweightApplicationContext context = application.getLightweightApplicationContext();
			
			Map<String, Job> jobs = context.getBeansOfType(Job.class);
			for(Map.Entry<String, Job> jobEntry : jobs.entrySet()){
				ReferenceJobFactory jobFactory = new ReferenceApplicationJobFactory(appName, jobEntry.getValue());
				
				String name = jobFactory.getJobName();
				logger.debug("Registering Job : [{}].", name);
				// A failure for one job is logged and skipped so the rest still register; the name
				// is recorded only after register returns.
				try {
					jobLocator.register(jobFactory);
					
					jobNames.add(name);
					
					// Each job gets its own listener bound to the shared repository and launcher;
					// only AbstractJob subclasses accept one, so other Job types run without it.
					DaemonBatchJobExecutionListener jobExecutionListener = new DaemonBatchJobExecutionListener(jobRepository, launcher);
					if(jobEntry.getValue() instanceof AbstractJob){
						((AbstractJob)jobEntry.getValue()).registerJobExecutionListener(jobExecutionListener);
					}
					
				} catch (Throwable fe) {
					logger.warn("Cannot register Job : [{}] configuration.", name, fe);
				}
			}
		}
	}
	
	@Override
	public ExitStatus start(String jobIdentifier, String[] parameters, DaemonControlParameters daemonControlParameters) throws InvalidCommandException {
		
		String jobName = jobIdentifier;
		
		// For example {"run.id=3","mode=full"} becomes properties run.id=3 and mode=full; a null
		// result is replaced with empty Properties so the lookups below cannot fail.
		Properties paramProperties = StringUtils.splitArrayElementsIntoProperties(parameters, "=");
		
		if(paramProperties == null){
			paramProperties = new Properties();
		}
		
		// When @TargetStep has text, a random generatedUUID is added, so the parameter set differs
		// from any earlier run with the same other values; @TargetStep itself stays in the
		// parameters.
		String targetStep = paramProperties.getProperty("@TargetStep");
		if(StringUtils.hasText(targetStep)){
			paramProperties.put("generatedUUID", SystemUtils.generateRandomUUID());
		}
		
		JobParameters jobParameters = jobParametersConverter.getJobParameters(paramProperties);
		
		// Arguments were given but none produced a parameter; this case throws, unlike the launch
		// failures below, which are returned as FAILED.
		if (parameters != null && parameters.length > 0 && jobParameters.isEmpty()) {
			throw new InvalidCommandException(CommandResponse.INVALIDCOMMAND, 
				"Invalid Job Parameters " + Arrays.asList(parameters) + ", " 
				+ "If parameters are provided they should be in the form name = value (no whitespace).");
		}
		
		JobExecution jobExecution;
		try {
			
			// The cast relies on the registry holding the ReferenceApplicationJobFactory instances
			// registered above; an unknown name or application ends up in the catch below.
			ReferenceApplicationJobFactory jobFactory = (ReferenceApplicationJobFactory)jobLocator.getJobFactory(jobName);
			Job job = jobFactory.createJob();
			
			Application application = container.lookupApplication(jobFactory.getApplicationName());
			
			jobExecution = launcher.run(container, application, job, jobParameters, daemonControlParameters);
			
		} catch (Throwable e) {
			
			// Removes at most one UncheckedTransactionException and then one
			// NestedRuntimeException that has a cause; e.g. UncheckedTransactionException →
			// NestedRuntimeException → JobRestartException is matched as JobRestartException,
			// while deeper wrapping falls to the last branch.
			Throwable th = e;
			if(th instanceof UncheckedTransactionException){
				th = th.getCause();
			}
			if(th instanceof NestedRuntimeException && ((NestedRuntimeException)th).getCause() != null ){
				th = ((NestedRuntimeException)th).getCause();
			}
			
			// Each recognised cause maps to FAILED with a fixed description; any other cause uses
			// its toString as the description.
			if (th instanceof NoSuchJobException || th instanceof ApplicationNotFoundException) {
				
				logger.error("requested Job [{}] is not found.", jobIdentifier);
				return ExitStatus.FAILED.addExitDescription("requested Job [" + jobIdentifier + "] is not found.");
				
			} else if (th instanceof ResourceNotAvailableException) {
				
				logger.error("resource for Job [{}] is not available.", jobIdentifier);
				return ExitStatus.FAILED.addExitDescription("resource for Job [" + jobIdentifier + "] is not available.");
				
			} else if (th instanceof JobExecutionNotFailedException) {
				
				logger.error("no such job[{}] found for restart.", jobIdentifier);
				return ExitStatus.FAILED.addExitDescription("no such job[" + jobIdentifier + "] found for restart.");
				
			} else if (th instanceof JobParametersNotFoundException) {
				
				logger.error("job[{}] paramters not found for next.", jobIdentifier);
				return ExitStatus.FAILED.addExitDescription("job[" + jobIdentifier + "] paramters not found for next.");
				
			} else if (th instanceof JobRestartException) {
				
				logger.error("job[{}] is not restartable.", jobIdentifier);
				return ExitStatus.FAILED.addExitDescription("job[" + jobIdentifier + "] is not restartable.");
				
			} else if (th instanceof JobExecutionAlreadyRunningException 
					|| th instanceof JobInstanceAlreadyCompleteException) {
				
				logger.error("job[{}] is already running or completed.", jobIdentifier);
				return ExitStatus.FAILED.addExitDescription("job[" + jobIdentifier + "] is already running or completed.");
				
			} else if (th instanceof JobParametersInvalidException) {
				
				logger.error("Job parameters [{}] for Job [{}] is invalid.", jobParameters, jobIdentifier);
				return ExitStatus.FAILED.addExitDescription("Job parameters [" + jobParameters + "] for Job [" + jobIdentifier + "] is invald.");
				
			}else {
				
				logger.error("Job [{}] failed to launch.", jobIdentifier, th);
				return ExitStatus.FAILED.addExitDescription(th.toString());
				
			}
			
		}
		
		logger.debug("Job Batch Status : {}", jobExecution.getStatus());
		logger.debug("Job Exit  Status : {}", jobExecution.getExitStatus());
		
		// On a completed launch the execution's own exit status is returned, which still reflects
		// how the job ended.
		return jobExecution.getExitStatus();
	}
	
	/**
	 * control and abandon command.
	 * <p>
	 * control command[suspend, resume, stop, stopall, forcedstop, commitinterval, abandon] is supported.
	 * </p>
	 */
	@Override
	public void runBatchCommand(String command, String...args) throws InvalidCommandException {
		
		// The first argument is the job name and the rest are name=value parameters:
		// {"myJob","a=1","b=2"} gives jobName myJob and params [a=1, b=2]; empty args leave
		// jobName null.
		List<String> params = new ArrayList<String>();
		String jobName = null;
		
		int count = 0;
		for(String arg : args){
			switch (count) {
			case 0:
				jobName = arg;
				break;
			default:
				params.add(arg);
				break;
			} 
			++count;
		}
		
		if(jobName == null){
			String message = "At least 1 argements are required : appHome, applicationName, jobIdentifier.";
			logger.error(message);
			throw new InvalidCommandException(CommandResponse.INVALIDCOMMAND, "not sufficient arguments.");
		}
		
		// abandon is handled before the running-execution lookup because it targets executions
		// that have already ended; jobName may also be a numeric execution id here, and extra
		// parameters are ignored.
		if("abandon".equals(command)){
			List<JobExecution> jobExecutions = getStoppedJobExecutions(jobName);
			
			if(jobExecutions == null || jobExecutions.isEmpty()){
				throw new InvalidCommandException(CommandResponse.INVALIDCOMMAND, "No stopped execution found for job [" + jobName + "]");
			}
			
			for(JobExecution jobExecution : jobExecutions){
				jobExecution.setStatus(BatchStatus.ABANDONED);
				this.jobRepository.update(jobExecution);
			}
			
			return;
		}
		
		String[] parameters = params.toArray(new String[params.size()]);

		JobParameters jobParameters = jobParametersConverter.getJobParameters(StringUtils.splitArrayElementsIntoProperties(parameters, "="));
		
		// For the other commands, the parameters narrow which running execution of jobName is
		// targeted; with none found, every remaining command fails here.
		JobExecution lastExecution = launcher.getLastRunningJobExecution(jobName, jobParameters);
		
		if(lastExecution == null){
			throw new InvalidCommandException(CommandResponse.INVALIDCOMMAND, "No running execution found for job [" + jobName + "]");
		}
		
		// Only SmartStepExecution instances are flagged; other step executions are left as they
		// are.
		if("suspend".equals(command)){
			Collection<StepExecution> stepExecutions = lastExecution.getStepExecutions();
			
			for(StepExecution stepExecution : stepExecutions){
				if(stepExecution instanceof SmartStepExecution){
					((SmartStepExecution)stepExecution).setSuspend(true);
				}
			}
			
			logger.debug("suspend command issued.");
			
			if(jobExecutionDao != null && jobExecutionDao instanceof JdbcContainerJobExecutionDao){
				((JdbcContainerJobExecutionDao)jobExecutionDao).updateJobExecutionSuspendStatus(lastExecution, true);
			}
			
		}else if("resume".equals(command)){
			
			Collection<StepExecution> stepExecutions = lastExecution.getStepExecutions();
			
			for(StepExecution stepExecution : stepExecutions){
				if(stepExecution instanceof SmartStepExecution){
					// notify must be called while holding the step execution's monitor, hence the
					// synchronized block; it wakes at most one thread waiting on that object, and
					// the suspend flag is cleared afterwards.
					synchronized (stepExecution) {
						stepExecution.notify();
					}
					
					((SmartStepExecution)stepExecution).setSuspend(false);
				}
			}
			
			logger.debug("resume command issued.");
			
			if(jobExecutionDao != null && jobExecutionDao instanceof JdbcContainerJobExecutionDao){
				((JdbcContainerJobExecutionDao)jobExecutionDao).updateJobExecutionSuspendStatus(lastExecution, false);
			}
			
		} else if(command.startsWith("set") && command.indexOf(':') != -1 && command.indexOf('=') != -1){
			// Matches commands like "setCommitInterval:stepA=50": the text after the first '=' is
			// parsed as 50, the part between ':' and '=' is not read, and the value goes to every
			// SmartStepExecution; a non-numeric value is rejected as an invalid command.
			int index = command.indexOf('=');
			
			int commitInterval = 0;
			try{
				commitInterval = Integer.parseInt(command.substring(index + 1));
			}catch(Throwable th){
				throw new InvalidCommandException(CommandResponse.INVALIDCOMMAND, "not supported command : [" + command + "]");
			}
			
			Collection<StepExecution> stepExecutions = lastExecution.getStepExecutions();
			
			for(StepExecution stepExecution : stepExecutions){
				if(stepExecution instanceof SmartStepExecution){
					((SmartStepExecution)stepExecution).setCommitInterval(commitInterval);
				}
			}
			logger.debug("commitInterval command issued.");
			
		} else if("stop".equals(command)){
			// stop only marks the matched execution STOPPING and saves it; nothing is interrupted
			// here.
			lastExecution.setStatus(BatchStatus.STOPPING);
			jobRepository.update(lastExecution);
			
			logger.debug("stop command issued.");
			
		} else if("forcedstop".equals(command)){
			
			try {
				// The cast assumes the launcher's executions are SmartJobExecution; an already
				// completed instance is reported as an invalid command.
				launcher.forcedStopJobExecution((SmartJobExecution)lastExecution);
			} catch (JobInstanceAlreadyCompleteException e) {
				throw new InvalidCommandException(CommandResponse.INVALIDCOMMAND, "job instance already completed.");
			}
			
			logger.debug("forcedstop command issued.");
			
		} else if("stopall".equals(command)){
			
			// Marks every running execution of the job STOPPING, not only the one matched by the
			// parameters, but the earlier check still requires that a matching running execution
			// exists.
			List<JobExecution> jobExecutions = launcher.getRunningJobExecutions(jobName);
			
			if(jobExecutions == null || jobExecutions.isEmpty()){
				throw new InvalidCommandException(CommandResponse.INVALIDCOMMAND, "No running execution found for job [" + jobName + "]");
			}
			
			for(JobExecution jobExecution : jobExecutions){
				jobExecution.setStatus(BatchStatus.STOPPING);
				jobRepository.update(jobExecution);
			}
			
			logger.debug("stopall command issued.");
			
		} else {
			throw new InvalidCommandException(CommandResponse.INVALIDCOMMAND, "control command[suspend, resume, stop, stopall, forcedstop, abandon] is supported.");
		}
		
	}
	
	/**
	 * unregister step configurations from jobLocator.
	 */
	public void clear(){
		// The set is emptied afterwards, so a second call unregisters nothing.
		for(String jobName : jobNames){
			logger.debug("Unregistering Job [{}].", jobName);
			this.jobLocator.unregister(jobName);
		}
		
		this.jobNames.clear();
	}
	
	/**
	 * get stopped job executions that are not abandoned yet.
	 * @return null - if no job executions found.
	 */
	private List<JobExecution> getStoppedJobExecutions(String jobIdentifier){
		
		// Takes statuses ranked after STARTED in BatchStatus order (such as STOPPING, STOPPED,
		// FAILED, ABANDONED), then drops ABANDONED ones; finding nothing and finding only
		// abandoned executions both return null.
		List<JobExecution> jobExecutions = getJobExecutionsWithStatusGreaterThan(jobIdentifier, BatchStatus.STARTED);
		if (jobExecutions.isEmpty()) {
			return null;
		}
		
		List<JobExecution> result = new ArrayList<JobExecution>();
		for (JobExecution jobExecution : jobExecutions) {
			if (jobExecution.getStatus() != BatchStatus.ABANDONED) {
				result.add(jobExecution);
			}
		}
		
		return result.isEmpty() ? null : result;
	}
	
	private List<JobExecution> getJobExecutionsWithStatusGreaterThan(String jobIdentifier, BatchStatus minStatus) {
		// Try to convert the JobIdentifier to an executionId
		Long executionId = getLongIdentifier(jobIdentifier);
		// A numeric identifier is treated as an execution id and yields at most one execution;
		// e.g. "42" looks up execution 42, while "myJob" is searched by job name.
		if (executionId != null) {
			JobExecution jobExecution = jobExplorer.getJobExecution(executionId);
			if(jobExecution != null && jobExecution.getStatus().isGreaterThan(minStatus)){
				return Arrays.asList(jobExecution);
			}
			
			return Collections.emptyList();
		}
		
		// Instances are read 100 at a time until a page comes back empty: with 250 instances the
		// pages start at 0, 100 and 200, and the empty page at 300 ends the loop.
		int start = 0;
		int count = 100;
		List<JobExecution> executions = new ArrayList<JobExecution>();

		List<JobInstance> lastInstances = jobExplorer.getJobInstances(jobIdentifier, start, count);
		while (!lastInstances.isEmpty()) {

			for (JobInstance jobInstance : lastInstances) {
				List<JobExecution> jobExecutions = jobExplorer.getJobExecutions(jobInstance);
				if (jobExecutions != null && !jobExecutions.isEmpty()) {
					for (JobExecution jobExecution : jobExecutions) {
						if (jobExecution.getStatus().isGreaterThan(minStatus)) {
							executions.add(jobExecution);
						}
					}
				}
			}
			
			start += count;
			lastInstances = jobExplorer.getJobInstances(jobIdentifier, start, count);
		}

		return executions;
	}
	
	/**
	 * Returns null for any text Long cannot parse, which is what sends a job name down the
	 * name-based search.
	 */
	private Long getLongIdentifier(String jobIdentifier) {
		try {
			return new Long(jobIdentifier);
		}
		catch (NumberFormatException ne) {
			return null;
		}
	}

}
