package bxm.batch.core.context.control;

import java.util.Map;

import javax.sql.DataSource;

/**
 * batch group check를 수행하는 processor interface
 */
public interface BatchGroupCheckProcessor {

	/**
	 * @param jobId batch job id
	 * @param dataSource data source instance
	 * @throws Exception if any error occurrred.
	 * @return map instance which batch java bean objects's key is jogGrpId
	 */
	public Map<String, BatchJobGroupInfo> loadBatchGroupInfo(
			String jobId
			, DataSource dataSource
			) throws Exception;
	
	/**
	 * Batch Group Check를 수행하다.
	 * 
	 * @param jobId
	 * @param dataSource
	 * @param jobGrpId
	 * @param batchJobGroupInfo
	 * @throws Exception
	 */
	public boolean batchGroupCheck(
			String jobId
			, DataSource dataSource
			, String jobGrpId
			, BatchJobGroupInfo batchJobGroupInfo
			) throws Exception;
}
