package bxm.batch.core.repository.support;

import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.repository.dao.JdbcJobExecutionDao;

import bxm.batch.BatchApplicationContext;
import bxm.batch.core.constant.BatchCommYN;
import bxm.batch.core.launch.support.ApplicationContainerAware;
import bxm.container.ApplicationContainer;

/**
 * Job execution DAO of the container's job repository ({@link JobRepositoryFactory}). Besides Spring Batch's columns
 * it writes the domain of each new execution (DOMAIN_ID, which the job listener's CPU time update matches), the log
 * file and schedule id (LOG_FILE_NAME, SCHEDULE_ID) and the suspend state (SUSPEND_YN). None of these updates touch
 * VERSION, so the execution in memory stays in step with its row.
 */
public class JdbcContainerJobExecutionDao extends JdbcJobExecutionDao implements ApplicationContainerAware {

	private static final String UPDATE_DOMAIN_ID = "UPDATE %PREFIX%JOB_EXECUTION SET DOMAIN_ID = ? WHERE JOB_EXECUTION_ID = ?";

	private static final String UPDATE_EXT = "UPDATE %PREFIX%JOB_EXECUTION SET LOG_FILE_NAME = ?, SCHEDULE_ID = ? WHERE JOB_EXECUTION_ID = ?";

	private static final String UPDATE_SUSPEND = "UPDATE %PREFIX%JOB_EXECUTION SET SUSPEND_YN = ? WHERE JOB_EXECUTION_ID = ?";

	private ApplicationContainer container;

	@Override
	public void setApplicationContainer(ApplicationContainer container) {
		this.container = container;
	}

	@Override
	public void saveJobExecution(JobExecution jobExecution) {
		super.saveJobExecution(jobExecution);
		getJdbcTemplate().update(getQuery(UPDATE_DOMAIN_ID), BatchApplicationContext.getDomainId(), jobExecution.getId());
	}

	public void updateJobExecutionExt(JobExecution jobExecution, String logFileName, String scheduleId) {
		getJdbcTemplate().update(getQuery(UPDATE_EXT), logFileName, scheduleId, jobExecution.getId());
	}

	public void updateJobExecutionSuspendStatus(JobExecution jobExecution, boolean suspended) {
		getJdbcTemplate().update(getQuery(UPDATE_SUSPEND),
				(suspended ? BatchCommYN.Y : BatchCommYN.N).getString(), jobExecution.getId());
	}
}
