/*
 * The default BatchContextPostProcessor, which writes one debug log line and changes nothing.
 */
package bxm.batch.core.context;

import bxm.batch.core.context.control.BasicBatchControlParameters;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;

public class SimpleBatchContextPostProcessor implements
		BatchContextPostProcessor {
	
	private static final Logger logger = LoggerFactory
			.getLogger(SimpleBatchContextPostProcessor.class);

	@Override
	public void contextPostProcess(String batchId, DataSource dataSource, JobParameters jobParameters, JobExecution jobExecution, String batType,
			 BasicBatchControlParameters backupBasicBatchControlParameters) throws Exception {
		// Every argument is ignored, including the String batch type and the saved control
		// parameters, so this implementation adds no post-run context handling beyond the log
		// line.
		logger.debug("batch context postProcess..........");

	}

}
