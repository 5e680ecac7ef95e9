package bxm.batch.core.context.control;

import javax.sql.DataSource;

/**
 * -배치 정보
 */
public interface BasicBatchControlParameters {

	/**
	 * @param jobId batch job id
	 * @param dataSource data source instance
	 */
	void loadBatchControlParameters(String jobId, DataSource dataSource);
	
}
