/*
 * The default BatchPostProcessor, which logs one debug line and does nothing else.
 */
package bxm.batch.core.context;

import bxm.batch.core.constant.BatchType;
import bxm.batch.core.context.control.BasicBatchControlParameters;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;

public class SimpleBatchPostProcessor implements BatchPostProcessor{

	private static final Logger logger = LoggerFactory.getLogger(SimpleBatchPostProcessor.class);	

	/**
	 * The override drops the interface's throws clause, so this implementation cannot throw a
	 * checked exception. All of its arguments are ignored.
	 */
	@Override
	public void postProcess(String batchId, DataSource dataSource,
			JobParameters jobParameters, JobExecution jobExecution,
			BatchType batchType, 			
			BasicBatchControlParameters basicBatchParameters)  {

		logger.debug("batch postProcess..........");
	}

	
	
	
}
