package bxm.batch.core.context.control;

import bxm.batch.core.constant.BatchJobControlType;
import bxm.common.logging.ApplicationLogLevel;

/**
 * -배치 정보
 */
public interface BatchControlParameters extends BasicBatchControlParameters {

	/**
	 * @return loaded batch control parameters
	 */
	BatchControlParameters getBatchControlParameters();

	/**
	 * @return domain id of the batch job
	 */
	String getDomainId();

	/**
	 * @return job id of the batch job
	 */
	String getJobId();

	/**
	 * @return job name of the batch job
	 */
	String getJobNm();

	/**
	 * @return job type code of the batch job
	 */
	BatchJobControlType getJobTypeCd();

	/**
	 * @return application(project) id of the batch job 
	 */
	String getBxmAppId();
	
	/**
	 * @return true if set batch use. false otherwise.
	 */
	boolean isUseYn();

	/**
	 * @return log level info of the batch job
	 */
	ApplicationLogLevel getLogLevel();

	/**
	 * @return job commit config value. if not set, return null
	 */
	String getCommitCfgList();

	/**
	 * @return true if set batch duplicated run option.
	 */
	boolean isDupExecUseYn();
	
	/**
	 * @return batch job use start date. otherwise null.
	 */
	String getJobUseStartDt();

	/**
	 * @return batch job use end date. otherwise null.
	 */
	String getJobUseEndDt();

}
