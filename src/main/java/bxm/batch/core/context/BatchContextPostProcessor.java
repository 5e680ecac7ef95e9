/*
 * Declares one post-processing hook over a batch's id, data source, job parameters and job
 * execution.
 */
package bxm.batch.core.context;

import bxm.batch.core.context.control.BasicBatchControlParameters;

import javax.sql.DataSource;

import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;

public interface BatchContextPostProcessor {

	/**
	 * The batch type arrives here as a String, not the BatchType enum the other hooks take.
	 */
	public void contextPostProcess(
			String batchId,
			DataSource dataSource,
			JobParameters jobParameters,
			JobExecution jobExecution,
			String batType,
			BasicBatchControlParameters backupBasicBatchControlParameters) throws Exception;
	
}
