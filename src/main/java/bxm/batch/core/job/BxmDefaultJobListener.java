/*
 * Records the CPU time a batch job consumes. beforeJob stores the current thread's CPU reading in
 * a thread-local. afterJob subtracts that reading from a fresh one and writes the difference, in
 * milliseconds, to the job execution row of the current domain. The running JobExecution is also
 * exposed per thread between the two calls.
 */
package bxm.batch.core.job;

import bxm.batch.BatchApplicationContext;
import bxm.batch.core.context.util.BatchCommonUtil;
import bxm.container.LApplicationContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobExecutionListener;

public class BxmDefaultJobListener implements JobExecutionListener {
	
	private static final Logger logger = LoggerFactory.getLogger(BxmDefaultJobListener.class);
	
	public static final String JOB_CPU_TIME = "_JOB_CPU_TIME_";
	
	private static ThreadLocal<Long> startJobCpuTime = new ThreadLocal<Long>();
	
	/**
	 * Holds the running JobExecution for each thread from beforeJob until afterJob removes it; a
	 * thread that never ran beforeJob reads null.
	 */
	public static ThreadLocal<JobExecution> jobExecutionInfo = new ThreadLocal<JobExecution>();

	@Override
	public void beforeJob(JobExecution jobExecution) {
		startJobCpuTime.set(BatchCommonUtil.getCurrentThreadCpuTime());
		
		jobExecutionInfo.set(jobExecution);
	}

	@Override
	public void afterJob(JobExecution jobExecution) {
		
		// The nanosecond difference is cut to whole milliseconds, so 2,500,400,000 ns becomes
		// 2500; afterJob must run on the same thread as beforeJob, because the start value is
		// thread-local.
		long jobUseCpuTime = TimeUnit.MILLISECONDS.convert(BatchCommonUtil.getCurrentThreadCpuTime() - startJobCpuTime.get(), TimeUnit.NANOSECONDS);
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = LApplicationContext.getContainerDataSource().getConnection();
			pstmt = conn.prepareStatement(U_CPU_TIME);
			
			// Bind order follows the placeholders in U_CPU_TIME: CPU time, then domain, then
			// execution id.
			pstmt.setLong(1, jobUseCpuTime);
			pstmt.setString(2, BatchApplicationContext.getDomainId());
			pstmt.setLong(3, jobExecution.getId());
			pstmt.executeUpdate();
		}
		catch(Exception ex) {
			// The error is only logged and not rethrown, so a failed update never propagates out
			// of afterJob.
			logger.error(ex.getMessage(), ex);
		}
		finally {
			
			try {if(pstmt != null) {pstmt.close();}}catch(Exception ex) {}
			try {if(conn != null) {conn.close();}}catch(Exception ex) {}
			
			// Clearing both thread-locals stops a reused thread from carrying this job's start
			// time or execution into the next job.
			startJobCpuTime.remove();
			jobExecutionInfo.remove();
		}
	}
	
	// Attributes
	
	private static final String U_CPU_TIME = " UPDATE F_BATCH_JOB_EXECUTION"
										   + " SET CPU_USE_TIME = ?"
										   + " WHERE DOMAIN_ID = ?"
										   + " AND JOB_EXECUTION_ID = ? "; 
	
}
