package bxm.batch.core.context.control;

import bxm.common.logging.ApplicationLogLevel;

/**
 * -데몬 배치 정보
 */
public interface DaemonControlParameters extends BasicBatchControlParameters{

	/**
	 * @return loaded daemon control parameters
	 */
	DaemonControlParameters getDaemonControlParameters();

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
	 * @return batch job parameter. if not set, return null
	 */
	String getExecArgs();

	/**
	 * @return batch job execution interval seconds. if not set, return 0.
	 */
	int getExecIntervalSec();

	/**
	 * @return batch job cron expression. if not set, return null.
	 */
	String getCronExecCfgVal();

	/**
	 * @return true if batch job run concurrently with the same signature parameter.
	 */
	boolean isParllExecYn();

	/**
	 * @return true if stop daemon thread when any error occurred.
	 */
	boolean isErrStopYn();
}
