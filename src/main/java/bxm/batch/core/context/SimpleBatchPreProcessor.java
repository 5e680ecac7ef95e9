/*
 * The default BatchPreProcessor, which lets everything run: both runnability checks return true,
 * and preparation only logs.
 */
package bxm.batch.core.context;

import bxm.batch.core.WrapedJobParameters;
import bxm.batch.core.constant.BatchType;
import bxm.batch.core.context.control.BasicBatchControlParameters;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleBatchPreProcessor implements BatchPreProcessor{
	
	private static final Logger logger = LoggerFactory.getLogger(SimpleBatchPreProcessor.class);

	@Override
	public boolean checkIfRunnableBatch(String batchId,
			BasicBatchControlParameters batchParameters, BatchType batchType) {
		
		// Returns true for any batch id, parameters and type, including null, so no single batch
		// is blocked here.
		return true;
	}

	@Override
	public boolean checkIfRunnableBatchGroup(String batchId,DataSource dataSource,
			BatchType batchType) {
		
		// Also returns true for any group, without reading the data source.
		return true;
	}
	
	@Override
	public void preProcess(String batchId, DataSource dataSource,
			WrapedJobParameters wrapedJobParameters, BatchType batchType, 
			BasicBatchControlParameters basicBatchParameters)  {
		
		// The wrapped job parameters and control parameters are left unchanged.
		logger.debug("batch preprocess..........");
	}

}
