/*
 * Creates job executions as SmartJobExecutions, so every execution made through this repository
 * carries that class's suspend, resume and worker support. createJobExecution looks up the
 * instance for the name and parameters and rejects it if an execution is running or the instance
 * has already finished. Otherwise it reuses the instance with its last execution context, or
 * creates a new instance, and then saves the execution and its context.
 */
package bxm.batch.core.repository.support;

import java.util.Date;
import java.util.List;

import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobInstance;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.repository.JobExecutionAlreadyRunningException;
import org.springframework.batch.core.repository.JobInstanceAlreadyCompleteException;
import org.springframework.batch.core.repository.JobRestartException;
import org.springframework.batch.core.repository.dao.ExecutionContextDao;
import org.springframework.batch.core.repository.dao.JobExecutionDao;
import org.springframework.batch.core.repository.dao.JobInstanceDao;
import org.springframework.batch.core.repository.dao.StepExecutionDao;
import org.springframework.batch.core.repository.support.SimpleJobRepository;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.util.Assert;

import bxm.batch.core.SmartJobExecution;

/**
 * {@link SimpleJobRepository} whose job executions are {@link SmartJobExecution}s.
 */
public class SmartJobRepository extends SimpleJobRepository {

	/**
	 * The DAOs are kept here as well because createJobExecution uses them directly.
	 */
	private final JobInstanceDao jobInstanceDao;

	private final JobExecutionDao jobExecutionDao;

	private final ExecutionContextDao ecDao;

	public SmartJobRepository(JobInstanceDao jobInstanceDao, JobExecutionDao jobExecutionDao,
			StepExecutionDao stepExecutionDao, ExecutionContextDao ecDao) {
		super(jobInstanceDao, jobExecutionDao, stepExecutionDao, ecDao);
		this.jobInstanceDao = jobInstanceDao;
		this.jobExecutionDao = jobExecutionDao;
		this.ecDao = ecDao;
	}

	/**
	 * As {@link SimpleJobRepository#createJobExecution(String, JobParameters)}, creating a {@link SmartJobExecution}.
	 */
	@Override
	public JobExecution createJobExecution(String jobName, JobParameters jobParameters)
			throws JobExecutionAlreadyRunningException, JobRestartException, JobInstanceAlreadyCompleteException {
		Assert.notNull(jobName, "Job name must not be null.");
		Assert.notNull(jobParameters, "JobParameters must not be null.");

		JobInstance jobInstance = jobInstanceDao.getJobInstance(jobName, jobParameters);
		ExecutionContext executionContext;
		if (jobInstance != null) {
			List<JobExecution> executions = jobExecutionDao.findJobExecutions(jobInstance);
			// Executions are checked in the order the DAO returns them, and the first one that is
			// running, COMPLETED or ABANDONED throws. An instance whose executions all ended
			// FAILED or STOPPED therefore gets a new execution.
			for (JobExecution execution : executions) {
				if (execution.isRunning()) {
					throw new JobExecutionAlreadyRunningException("A job execution for this job is already running: "
							+ jobInstance);
				}
				BatchStatus status = execution.getStatus();
				if (status == BatchStatus.COMPLETED || status == BatchStatus.ABANDONED) {
					throw new JobInstanceAlreadyCompleteException("A job instance already exists and is complete for parameters="
							+ jobParameters + ".  If you want to run this job again, change the parameters.");
				}
			}
			// A rerun starts from the execution context of the instance's last execution, so saved
			// step state carries over.
			executionContext = ecDao.getExecutionContext(jobExecutionDao.getLastJobExecution(jobInstance));
		} else {
			// With JdbcContainerJobInstanceDao, this also stores the running job's extra
			// parameters when a trace context is set.
			jobInstance = jobInstanceDao.createJobInstance(jobName, jobParameters);
			executionContext = new ExecutionContext();
		}

		JobExecution jobExecution = new SmartJobExecution(jobInstance);
		jobExecution.setExecutionContext(executionContext);
		jobExecution.setLastUpdated(new Date(System.currentTimeMillis()));

		// Saving the execution first assigns the id that the execution context save needs; with
		// JdbcContainerJobExecutionDao, this save also records the domain id.
		jobExecutionDao.saveJobExecution(jobExecution);
		ecDao.saveExecutionContext(jobExecution);
		return jobExecution;
	}
}
