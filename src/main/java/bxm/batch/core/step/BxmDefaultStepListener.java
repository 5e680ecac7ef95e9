package bxm.batch.core.step;

import bxm.batch.BatchApplicationContext;
import bxm.batch.core.constant.BatchType;
import bxm.batch.core.context.util.BatchCommonUtil;
import bxm.batch.core.context.util.BatchLogUtil;
import bxm.container.LApplicationContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.annotation.Scope;

/**
 * 
 * 배치에서 사용될 steplistener
 *
 */

@Scope("step")
public class BxmDefaultStepListener implements StepExecutionListener, InitializingBean {

	private static final Logger logger = LoggerFactory.getLogger(BxmDefaultStepListener.class); 
	
	public static final String COMMIT_INTERVAL_DATACONTAINER_NAME = "_CMMT_INTRVL_DC_NM_";
	public static final String COMMIT_INTERVAL_DELIMITER = ";";
	private static final String COMMIT_INTERVAL_SUFFIX_NAME = ".commit-interval";
	private static final int DEFAULT_COMMIT_INTERVAL_VALUE = 100;
	
	private long startTime = 0L; //시작 지점을 표태 
	
	//step cpu check
	private static final String U_CPU_TIME = " UPDATE F_BATCH_STEP_EXECUTION SET CPU_USE_TIME = ? WHERE STEP_EXECUTION_ID = ? ";
	public static final String STEP_CPU_TIME = "_STEP_CPU_TIME_";
    
	public static ThreadLocal<Long> startStepCpuTime = new ThreadLocal<Long>();
	
	/**
	 * @param stepExecution
	 */
	public void beforeStep(StepExecution stepExecution) {
		
		//Step start 시점 log
		BatchLogUtil.startStepLog(stepExecution);
		
		// Daemon runs skip timing, step registration and CPU tracking, so startTime stays 0 when
		// afterStep logs the step end.
		if (BatchApplicationContext.getBatchType() != BatchType.DAEMON) {
			startTime = System.currentTimeMillis();
	
			Map<String, Object> stepInfo = new HashMap<String, Object>();
			
			stepInfo.put("_STEP_EXEC_ID_", stepExecution.getId());
			stepInfo.put("_STEP_NAME_", stepExecution.getStepName());
		
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>>  stepInfos = (Map<String, Map<String, Object>>) LApplicationContext.getDataContainer()
					.get("_CURRENT_STEP_INFO_");
			
			// Entries are keyed by thread name, so steps running on different threads each keep
			// their own id and name in the shared "_CURRENT_STEP_INFO_" map, which must already
			// exist in the data container.
			stepInfos.put( Thread.currentThread().getName(), stepInfo);
			
			//step cpu time
			startStepCpuTime.set(BatchCommonUtil.getCurrentThreadCpuTime());
		}
	}

	/**
	 * @param stepExecution
	 */
	public ExitStatus afterStep(StepExecution stepExecution) {
		
		// startTime comes from beforeStep on this step-scoped instance.
		BatchLogUtil.endStepLog(stepExecution, startTime);
		
		if (BatchApplicationContext.getBatchType() != BatchType.DAEMON) {
			
			//step cpu time
			long millis = TimeUnit.MILLISECONDS.convert((BatchCommonUtil.getCurrentThreadCpuTime() - startStepCpuTime.get()), TimeUnit.NANOSECONDS);

			Connection conn = null;
			PreparedStatement pstmt = null;
		
			// The update writes the CPU time onto the step's own execution row, matched by its id.
			try {
				conn = LApplicationContext.getContainerDataSource().getConnection();
				pstmt = conn.prepareStatement(U_CPU_TIME);
		  	    pstmt.setLong(1, millis);
		  	    pstmt.setLong(2, stepExecution.getId());
		  	    pstmt.executeUpdate();
		    
			} catch (Exception e) { 
				// A failed update is only logged, so the step's exit status is not affected.
				logger.error(e.getMessage(), e);
			
			} finally {

				// Each close is wrapped separately so a failing statement close still lets the
				// connection close.
				try { if (pstmt != null) { pstmt.close(); } } catch (Exception ign) {}
				try { if (conn != null) { conn.close(); } } catch (Exception ign) {}
		  	    
		  	    // Clearing the thread-local in finally keeps a reused thread from carrying this
		  	    // step's start value into a later step.
		  	    startStepCpuTime.remove();
			}
		}
		
		// The listener returns the status it was given, leaving the step's outcome unchanged.
		return stepExecution.getExitStatus();
	}

	public void afterPropertiesSet() throws Exception {
		
	}

	/**
	 * 설정 값에 따라 step commit interval count setting
	 * 
	 * @param commitIntervalValue : step commit interval count setting value
	 * @SuppressWarnings 주의! 
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Integer> setCommitIntervalUtil(
			String commitIntervalValue) {
		
		Map<String, Integer> stepCommitCounts =  new HashMap();

		// Parses text like "stepA=200;stepB=50" into {stepA=200, stepB=50}; an empty string yields
		// an empty map.
		String[] commitIntntervals = commitIntervalValue.split(COMMIT_INTERVAL_DELIMITER);
		
		for (String commitInterval : commitIntntervals) {
			String[] stepCommitCount = commitInterval.split("=");
			
			// Entries without exactly one "=" (e.g. "stepA" or "a=b=c") are skipped silently.
			if( stepCommitCount.length == 2 ) {
				try {
					// A repeated step name keeps the last value parsed.
					stepCommitCounts.put(
							stepCommitCount[0],
							Integer.parseInt(stepCommitCount[1])
							);
					logger.info("commit interval : [{}]/[{}]", stepCommitCount[0], stepCommitCount[1]);
				} catch ( Exception e ) {
					// A non-numeric count such as "stepA=x" is logged and skipped, and the
					// remaining entries are still parsed.
					logger.error("commit interval setting error, value : [{}]", commitInterval);
					logger.error(e.getMessage(), e);
				}
			}
		}
		
		return stepCommitCounts;
	}
}
