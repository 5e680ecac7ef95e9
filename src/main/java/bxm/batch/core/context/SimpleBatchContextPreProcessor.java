/*
 * The default BatchContextPreProcessor, whose hook has an empty body.
 */
package bxm.batch.core.context;

import bxm.batch.core.WrapedJobParameters;
import bxm.batch.core.constant.BatchType;
import bxm.batch.core.context.control.BasicBatchControlParameters;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.JobExecution;

public class SimpleBatchContextPreProcessor implements BatchContextPreProcessor {
	
	private static final Logger logger = LoggerFactory
			.getLogger(SimpleBatchContextPreProcessor.class);

	/**
	 * Every argument, including the job execution and control parameters, is ignored, and nothing
	 * is thrown, so callers see no effect from this step beyond its return.
	 */
	@Override
	public void contextPreProcess(String batchId, DataSource dataSource, WrapedJobParameters wrapJobParameters,
			BatchType batchType, BasicBatchControlParameters basicBatchControlParameters, JobExecution jobExecution)
			throws Exception {
		// no context preparation by default
	}
}
