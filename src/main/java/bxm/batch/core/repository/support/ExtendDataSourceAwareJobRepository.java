/*
 * Data-source-aware job repository that adds an update of a job execution using a named table and
 * schedule id.
 */
package bxm.batch.core.repository.support;

import org.springframework.batch.core.JobExecution;

public interface ExtendDataSourceAwareJobRepository extends DataSourceAwareJobRepository{
	public void updateExt(JobExecution jobExecution, String tableName, String scheduleId);
}
