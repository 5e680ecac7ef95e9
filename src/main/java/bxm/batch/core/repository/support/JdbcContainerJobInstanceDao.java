package bxm.batch.core.repository.support;

import org.springframework.batch.core.JobInstance;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.repository.dao.JdbcJobInstanceDao;

import bxm.batch.core.context.util.JobParametersUtil;
import bxm.common.ContextTrace;

/**
 * Job instance DAO of the container's job repository ({@link JobRepositoryFactory}).
 */
public class JdbcContainerJobInstanceDao extends JdbcJobInstanceDao {

	/**
	 * Also stores the excepted parameters of the running job (F_BATCH_JOB_PARAMS_EXT) with the new instance.
	 */
	@Override
	public JobInstance createJobInstance(String jobName, JobParameters jobParameters) {
		JobInstance jobInstance = super.createJobInstance(jobName, jobParameters);
		if (ContextTrace.getCurrentContext() != null) {
			JobParametersUtil.addJobParamsExt(jobInstance.getId(), getJdbcTemplate().getJdbcOperations());
		}
		return jobInstance;
	}
}
