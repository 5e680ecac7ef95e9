/*
 * Job repository that also exposes the DataSource backing it.
 */
package bxm.batch.core.repository.support;

import javax.sql.DataSource;

import org.springframework.batch.core.repository.JobRepository;

public interface DataSourceAwareJobRepository extends JobRepository{
	public DataSource getDataSource();	
}
