/*
 * Declares one post-processing hook that takes the batch id, data source, job parameters, job
 * execution, BatchType and control parameters, and may throw any Exception.
 */
package bxm.batch.core.context;

import bxm.batch.core.constant.BatchType;
import bxm.batch.core.context.control.BasicBatchControlParameters;

import javax.sql.DataSource;

import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;

public interface BatchPostProcessor {

	public void postProcess(
			String batchId,
			DataSource dataSource,
			JobParameters jobParameters,
			JobExecution jobExecution,
			BatchType batchType,
			BasicBatchControlParameters basicBatchParameters) throws Exception;
	
}
