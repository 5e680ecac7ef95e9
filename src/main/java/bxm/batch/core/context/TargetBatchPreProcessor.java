/*
 * Decides whether a batch job may start and prepares its parameters before launch. The public
 * checkIfRunnableBatch picks a check by batch type. General and on-demand jobs are checked against
 * BatchControlParameters: use flag, job type, owning application and usage date window. Daemon
 * jobs are checked against DaemonControlParameters for the use flag and application only. A null
 * parameter object raises BatchNotFoundException, while a failed check is logged and the remaining
 * checks still run before false is returned. checkIfRunnableBatchGroup passes only if every group
 * of the job passes, and preProcess then adjusts job parameters and publishes commit interval
 * counts.
 */
package bxm.batch.core.context;

import bxm.batch.BatchApplicationContext;
import bxm.batch.core.WrapedJobParameters;
import bxm.batch.core.constant.BatchType;
import bxm.batch.core.container.BatchApplicationContainer;
import bxm.batch.core.context.control.BasicBatchControlParameters;
import bxm.batch.core.context.control.BatchControlParameters;
import bxm.batch.core.context.control.BatchGroupCheckProcessor;
import bxm.batch.core.context.control.BatchJobGroupInfo;
import bxm.batch.core.context.control.DaemonControlParameters;
import bxm.batch.core.step.BxmDefaultStepListener;
import bxm.common.ContextTrace;
import bxm.common.util.DateUtils;
import bxm.common.util.StringUtils;
import bxm.common.util.SystemUtils;
import bxm.container.ApplicationContextTrace;
import bxm.container.LApplicationContext;

import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BatchControlParameters를 대상으로 동작하는 BatchPreProcessor
 * 
 */
public class TargetBatchPreProcessor implements BatchPreProcessor {

	private static final Logger logger = LoggerFactory.getLogger(TargetBatchPreProcessor.class);

	/**
	 * For any batch type other than the three handled, neither branch runs and the result stays
	 * false. The casts rely on the caller passing the subtype that matches the type; a mismatched
	 * object throws ClassCastException.
	 */
	@Override
	public boolean checkIfRunnableBatch(
			String jobId
			, BasicBatchControlParameters basicBatchControlParameters
			, BatchType batchType
			) throws BatchNotFoundException {

		boolean isCheck = false;

		if((BatchType.GENERAL == batchType) || (BatchType.ONDEMAND == batchType)){
			isCheck =
					checkIfRunnableBatch(
							jobId
							, (BatchControlParameters)basicBatchControlParameters
							, batchType);
		}else if(BatchType.DAEMON == batchType){
			isCheck =
					checkIfRunnableDaemon(
							jobId
							, (DaemonControlParameters)basicBatchControlParameters
							, batchType);
		}

		return isCheck;
	}

	private boolean checkIfRunnableBatch(
			String jobId
			, BatchControlParameters batchControlParameters
			, BatchType batchType
			) throws BatchNotFoundException{

		// Starts true and is only ever set to false, so every check runs and logs its own reason
		// even after an earlier one has failed.
		boolean isCheck = true;

		if(batchControlParameters != null){
			// USE_YN 값에 따른 수행여부 결정.
			if(!batchControlParameters.isUseYn()){
				logger.error("Batch USE_YN Column value : not use.......");
				isCheck = false;
			}

			// 호출된 job의 type 값이 동일해야 한다.
			if(!batchType.isEquals(batchControlParameters.getJobTypeCd())){
				logger.error("Batcg job type check error. Job type : {}", batchControlParameters.getJobTypeCd());
				isCheck = false;
			}

			// application name - ContextTrace와 비교해서 다르면 별도 파라미터 임에 불구하고 Skip. ondemand가 아닌 경우에만.
			if(batchType != BatchType.ONDEMAND){
				// On-demand jobs skip this check, so they may run under an application other than
				// the one registered in BXM_APP_ID.
				String currentApplicationName = ApplicationContextTrace.getCurrentApplication().getApplicationName();
				if(!currentApplicationName.equals(batchControlParameters.getBxmAppId())){
					logger.error("Parameter application ID [{}] and current application id [{}] are different. ",
							batchControlParameters.getBxmAppId(), currentApplicationName);
					isCheck = false;
				}
			}

			// 사용 기간 확인. start date, end date에 null이 있을 수 있다.
			String nowDate = DateUtils.getCurrentDate(2);
			// Dates are compared as strings, so stored values must have the same format and width
			// as DateUtils.getCurrentDate(2) for text order to match date order. Both bounds are
			// inclusive: a start or end equal to today passes. A null or blank bound leaves that
			// side of the window open.
			if(StringUtils.hasText(batchControlParameters.getJobUseStartDt())){
				if(nowDate.compareTo(batchControlParameters.getJobUseStartDt()) < 0){
					logger.error("Start date check error. Current Date : [{}], Start Date : [{}]", nowDate, batchControlParameters.getJobUseStartDt());
					isCheck = false;
				}
			}
			if(StringUtils.hasText(batchControlParameters.getJobUseEndDt())){
				if(nowDate.compareTo(batchControlParameters.getJobUseEndDt()) > 0){
					logger.error("End date check error. Current Date : [{}], End Date : [{}]", nowDate, batchControlParameters.getJobUseEndDt());
					isCheck = false;
				}
			}

		}else{
			logger.error("Batch job control parameter is null.");
			// A missing parameter object is reported as an exception rather than false, so callers
			// can tell an unregistered job from one that is merely not runnable.
			throw new BatchNotFoundException(BatchApplicationContext.getDomainId(), jobId);
		}

		return isCheck;
	}

	/**
	 * Daemons are checked only for the use flag and application ID. Job type and date window are
	 * not checked, and the application check applies whatever the batch type.
	 */
	private boolean checkIfRunnableDaemon(
			String jobId
			, DaemonControlParameters daemonControlParameters
			, BatchType batchType
			) throws BatchNotFoundException{

		boolean isCheck = true;

		if(daemonControlParameters != null){
			// USE_YN 값에 따른 수행여부 결정.
			if(!daemonControlParameters.isUseYn()){
				logger.error("Batch USE_YN Column value : not use.......");
				isCheck = false;
			}

			// application name - ContextTrace와 비교해서 다르면 별도 파라미터 임에 불구하고 Skip.
			String currentApplicationName = ApplicationContextTrace.getCurrentApplication().getApplicationName();
			if(!currentApplicationName.equals(daemonControlParameters.getBxmAppId())){
				logger.error("Parameter application ID [{}] and current application id [{}] are different. ",
						daemonControlParameters.getBxmAppId(), currentApplicationName);
				isCheck = false;
			}

		}else{
			logger.error("Daemon Batch job control parameter is null.");
			throw new BatchNotFoundException(BatchApplicationContext.getDomainId(), jobId);
		}

		return isCheck;
	}
			
	/**
	 * A null or empty group map means the job belongs to no group and passes. Otherwise groups are
	 * checked in map key order, and the first failing group returns false without checking the
	 * rest.
	 */
	@Override
	public boolean checkIfRunnableBatchGroup(String jobId, DataSource batchDataSource, BatchType batchType) throws Exception {

		BatchGroupCheckProcessor batchGroupCheckProcessor = BatchApplicationContainer.getBatchGroupCheckProcessor();

		Map<String, BatchJobGroupInfo> jobGroupInfoMap =
				batchGroupCheckProcessor.loadBatchGroupInfo(
						jobId
						, batchDataSource);

		if((jobGroupInfoMap == null) || (jobGroupInfoMap.isEmpty())){
			return true;
		}else{
			for(String groupCode : jobGroupInfoMap.keySet()){
				if(!batchGroupCheckProcessor.batchGroupCheck(
						jobId
						, batchDataSource
						, groupCode
						, jobGroupInfoMap.get(groupCode))){
					return false;
				}					
			}
		}

		return true;
	}
	
	/**
	 * Only BatchControlParameters instances are handled; null or daemon parameters leave the job
	 * parameters untouched.
	 */
	@Override
	public void preProcess(
			String jobId
			, DataSource batchDataSource
			, WrapedJobParameters wrappedJobParameters
			, BatchType batchType
			, BasicBatchControlParameters basicBatchControlParameters
			){

		if(basicBatchControlParameters != null
			&& (basicBatchControlParameters instanceof BatchControlParameters)){

			BatchControlParameters batchControlParameters = (BatchControlParameters)basicBatchControlParameters;

			// 중복 실행 여부에 따라 dummy param 을 추가한다.
			if(batchControlParameters.isDupExecUseYn()){
				// ContextTrace 정보가 있는 경우와 없는 경우가 있다.
				String guid = null;
				// When duplicate execution is allowed, a GUID stored under "_dummy_" makes the job
				// parameters differ on each launch. The current trace context's GUID is reused
				// when a context exists; otherwise a fresh one is generated.
				if(ContextTrace.getCurrentContext() != null){
					guid = ContextTrace.getCurrentContext().getGUID();
				}else{
					guid = SystemUtils.generateGUID();
				}
				wrappedJobParameters.addJobParameter("_dummy_", guid);
			}

			// commit interval 설정. control parameter 값에서 생성
			if(!StringUtils.isEmpty(batchControlParameters.getCommitCfgList())){
				// The commit config string is parsed into per-name counts and stored under
				// "_CMMT_INTRVL_DC_NM_" in the data container. This happens only when a trace
				// context exists; without one the parsed map is discarded.
				Map<String, Integer> commitIntervalCounts = BxmDefaultStepListener.setCommitIntervalUtil(batchControlParameters.getCommitCfgList()) ;
				if(ContextTrace.getCurrentContext() != null){
					LApplicationContext.getDataContainer().put("_CMMT_INTRVL_DC_NM_", commitIntervalCounts);
				}
			}else{
				logger.info("commit interval value is null or empty");
			}
		}
	}
}
