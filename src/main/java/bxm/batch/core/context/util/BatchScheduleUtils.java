/*
 * Records a message for the current schedule execution in BXM_SCHEDULE_MSG with a single MERGE
 * that inserts a row or overwrites MSG_CTT. The execution id comes from the SCHEDULE_EXEC_ID
 * environment variable, falling back to the data container's _SCHEDULE_EXEC_ID_ entry. Every
 * failure is logged and reported as false instead of being thrown.
 */
package bxm.batch.core.context.util;

import bxm.common.util.StringUtils;
import bxm.container.ApplicationContextTrace;
import bxm.container.LApplicationContext;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchScheduleUtils {
	private static Logger logger = LoggerFactory.getLogger(BatchScheduleUtils.class);
	
	/**
	 * Placeholders in order: id for ON, msg for UPDATE, then id and msg for INSERT.
	 */
	private static String MERGE_BATCH_MSG_SQL = " MERGE INTO BXM_SCHEDULE_MSG "
			+ "   USING DUAL ON (SCHEDULE_EXEC_ID = ? ) "
			+ " WHEN MATCHED THEN "
			+ "    UPDATE SET MSG_CTT = ? "
			+ " WHEN NOT MATCHED THEN "
			+ "    INSERT (SCHEDULE_EXEC_ID, MSG_CTT) VALUES ( ? , ? ) ";
	
	public static boolean putBatchMsg(String msg) {
		boolean isResult = false;
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		
		try {
			// The connection is taken before validation, so the finally block must close it even
			// when validation fails.
			conn = ApplicationContextTrace.getCurrentApplication().getContainerDataSource().getConnection();
			
			String scheduleExecId = System.getenv("SCHEDULE_EXEC_ID");
			
			if (StringUtils.isEmpty(scheduleExecId)) {
				Object schExecId = LApplicationContext.getDataContainer().get("_SCHEDULE_EXEC_ID_");
				if (schExecId != null) {
					// A non-String value throws ClassCastException here, which is caught and
					// yields false.
					scheduleExecId = (String)schExecId;
				}
			}
			
			if (StringUtils.isEmpty(scheduleExecId)) {
				throw new RuntimeException("Schedule Exec ID is null or empty.");
			}
			
			if (StringUtils.isEmpty(msg)) {
				throw new RuntimeException("Message is null or empty.");
			}
			
			logger.info("Batch schedule message : {}/{}", scheduleExecId, msg);
			
			pstmt = conn.prepareStatement(MERGE_BATCH_MSG_SQL);
			
			int ix = 0;
			pstmt.setString(++ix, scheduleExecId);
			pstmt.setString(++ix, msg);
			pstmt.setString(++ix, scheduleExecId);
			pstmt.setString(++ix, msg);
			
			int result = pstmt.executeUpdate();
			// A positive count means the row was inserted or updated.
			if(result > 0) {
				isResult = true;
			}
			
		} catch (Throwable th) {
			logger.error(th.getMessage(), th);
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) { }
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) { }
			}
		}
		
		return isResult;
	}
}
