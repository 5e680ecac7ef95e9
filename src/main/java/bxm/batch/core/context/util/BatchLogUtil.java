/*
 * Writes a batch job's application log lines into the BXM_JOB_APP_LOG table and prints
 * banner-style start and end logs for jobs and steps. addAppLog validates the text, takes a
 * connection from the current application's container data source, binds identifiers read from
 * BatchApplicationContext plus a timestamp from BatchCommonUtil, and inserts one row. startJobLog
 * stores the start time in the data container, and endJobLog reads it back to compute elapsed
 * time, so startJobLog must run first in the same context or no elapsed time is printed.
 * endStepLog instead takes its start time from the caller.
 */
package bxm.batch.core.context.util;

import bxm.batch.BatchApplicationContext;
import bxm.common.util.StringUtils;
import bxm.container.ApplicationContextTrace;
import bxm.container.LApplicationContext;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.StepExecution;

public class BatchLogUtil {
	private static Logger logger = LoggerFactory.getLogger(BatchLogUtil.class);
	
	/**
	 * Data-container key that links startJobLog to endJobLog.
	 */
	private static final String KEY_BATCH_START_TIME = "batch.start.time";
	
	/**
	 * Eight placeholders, bound below in the same column order.
	 */
	private static String ADD_APP_LOG_SQL = " INSERT INTO BXM_JOB_APP_LOG (DOMAIN_ID, JOB_EXECUTION_ID, JOB_ID, LOG_SEQ, STEP_EXECUTION_ID, STEP_NAME, LOG_OCCUR_DTTM, APP_LOG_CTT) "
			+ " VALUES(?, ?, ?, ?, ?, ?, ?, ?) ";
	
	public static void addAppLog(String addLog) {
		// Validation runs before any connection is opened, so rejected text never touches the
		// database.
		checkAppLogStr(addLog);
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		
		try {
			
			// One connection per call, released in the finally block.
			conn = ApplicationContextTrace.getCurrentApplication().getContainerDataSource().getConnection();
			pstmt = conn.prepareStatement(ADD_APP_LOG_SQL);
			
			pstmt.setString(1, BatchApplicationContext.getDomainId());
			pstmt.setLong  (2, BatchApplicationContext.getJobExecutionId());
			pstmt.setString(3, BatchApplicationContext.getJobId());
			pstmt.setLong  (4, BatchApplicationContext.getJobSequenceNumber());
			// The step execution id is looked up by the current thread's name, so this must run on
			// the thread executing the step.
			pstmt.setLong  (5, BatchApplicationContext.getCurrentStepExecutionId(Thread.currentThread().getName()));
			pstmt.setString(6, BatchApplicationContext.getCurrentStepName());
			pstmt.setString(7, BatchCommonUtil.getCurrentDttm());
			pstmt.setString(8, addLog);
				
			pstmt.executeUpdate();
		} catch (Exception e) {
			// Nested try because the context getters used for reporting may themselves throw;
			// either way the original error is rethrown below.
			try {
				logger.error("Params : [{}]/[{}]/[{}]/[{}]/[{}]/[{}]/[{}], Error Message : {} ", BatchApplicationContext.getJobExecutionId(), BatchApplicationContext.getJobId(), BatchApplicationContext.getJobSequenceNumber(),
						BatchApplicationContext.getCurrentStepExecutionId(Thread.currentThread().getName()), BatchApplicationContext.getCurrentStepName(), BatchCommonUtil.getCurrentDttm(), e.getMessage(), e);
			} catch (Exception e2) {
				logger.error(e2.getMessage(), e2);
			}
			
			// Wrapping in an unchecked exception makes a failed insert visible to the caller
			// instead of being swallowed.
			throw new IllegalStateException(e);
		} finally {
			// Separate try blocks so a failing statement close still lets the connection close.
			try {
				if (pstmt != null) pstmt.close();
			} catch (Exception e) { }
			try {
				if (conn != null) conn.close();
			} catch (Exception e) { }
		}

	}
	
	private static void checkAppLogStr(String userLog) {
		if (StringUtils.isEmpty(userLog)) {
			logger.error("User Log is null or empty");
			throw new IllegalArgumentException("User Log is null or empty");
		}
		
		// Counts bytes in the platform default charset, so multi-byte characters weigh more than
		// one each; 3999 bytes pass, 4000 are rejected.
		int length = userLog.getBytes().length;
		if(length >= 4000 ) {
			logger.error("Invalid user log length. Length : [{}], String : [{}]", length, userLog);
			throw new IllegalArgumentException("Invalid user log length.");
		}
	}
	
	public static void startJobLog(String jobName) {
		long currentTime = System.currentTimeMillis(); 
		// Stored as a boxed Long, which endJobLog unboxes on read.
		LApplicationContext.getDataContainer().put(KEY_BATCH_START_TIME, currentTime);

		logger.info("===============================================================");
		logger.info("= Job Name           : {} ", jobName);
		logger.info("===============================================================");
	}
	
	public static void endJobLog(JobExecution jobExecution) {
		long currentTime = System.currentTimeMillis();
		long startTime = 0L;
		
		if(LApplicationContext.getDataContainer() != null) {
			Object startTimeObj = LApplicationContext.getDataContainer().get(KEY_BATCH_START_TIME);
			
			if(startTimeObj != null) {
				startTime = (long)LApplicationContext.getDataContainer().get(KEY_BATCH_START_TIME);
			} else {
				// A missing start time gives zero elapsed time, which suppresses the elapsed line
				// below.
				startTime = currentTime;
			}
		} else {
			startTime = currentTime;
		}
		
		long elapsedTime = currentTime - startTime;
		logger.info("===============================================================");
		
		if (jobExecution != null) {
			logger.info("= [Job]Batch Status  : {} ", jobExecution.getStatus());
			logger.info("= [Job]Exit Status   : {} ", jobExecution.getExitStatus().getExitCode());
		} else {
			logger.info("= [Job]Batch Status  : JobExecution is null.. ");
			logger.info("= [Job]Exit Status   : JobExecution is null.. ");
		}
		
		// Example: 65432 ms prints "65.432 sec."; 5007 ms prints "5.007", with %03d padding the
		// milliseconds to three digits.
		if(startTime != 0L && elapsedTime != 0L) {
			logger.info("= Elapsed Time       : {}.{} sec. ", (elapsedTime / 1000),
				String.format("%03d", (elapsedTime % 1000)));
		}
		
		logger.info("===============================================================");
	}
	
	/**
	 * Unlike endStepLog, this needs a non-null stepExecution.
	 */
	public static void startStepLog(StepExecution stepExecution) {
		logger.info("===============================================================");
		logger.info("= Step Name          : {} ", stepExecution.getStepName());
		logger.info("===============================================================");
	}
	
	/**
	 * startTime is in epoch milliseconds from the caller; passing 0 omits the elapsed line.
	 */
	public static void endStepLog(StepExecution stepExecution, long startTime) {
		final long currentTime = System.currentTimeMillis();
		
		long elapsedTime = currentTime - startTime;
		logger.info("===============================================================");
		
		if (stepExecution != null) {
			logger.info("= [Step]Batch Status : {} ", stepExecution.getStatus());
			logger.info("= [Step]Exit Status  : {} ", stepExecution.getExitStatus().getExitCode());
			logger.info("= [Step]Read Count   : {} ", stepExecution.getReadCount());
			logger.info("= [Step]Write Count  : {} ", stepExecution.getWriteCount());
			logger.info("= [Step]Filter Count : {} ", stepExecution.getFilterCount());
			logger.info("= [Step]Commit Count : {} ", stepExecution.getCommitCount());
		} else {
			logger.info("= [Step]Batch Status : stepExecution is null.. ");
			logger.info("= [Step]Exit Status  : stepExecution is null.. ");
		}
		
		// Only a zero start time is filtered here; a zero elapsed time still prints as "0.000
		// sec.".
		if(startTime != 0L) {
			logger.info("= Elapsed Time       : {}.{} sec. ", (elapsedTime / 1000),
				String.format("%03d", (elapsedTime % 1000)));
		}
		
		logger.info("===============================================================");
	}
}
