/*
 * Declares one context pre-processing hook that receives the batch id, data source, wrapped job
 * parameters, batch type, control parameters and the job execution, and may throw any Exception.
 */
package bxm.batch.core.context;

import bxm.batch.core.WrapedJobParameters;
import bxm.batch.core.constant.BatchType;
import bxm.batch.core.context.control.BasicBatchControlParameters;

import javax.sql.DataSource;

import org.springframework.batch.core.JobExecution;

public interface BatchContextPreProcessor {

	public void contextPreProcess(
			String batchId,
			DataSource dataSource, 
			WrapedJobParameters wrapedJobParameters,
			BatchType batchType, 
			BasicBatchControlParameters basicBatchControlParameters,
			JobExecution jobExecution) throws Exception;
}
