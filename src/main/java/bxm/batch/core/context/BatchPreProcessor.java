/*
 * Declares pre-run hooks: two boolean checks on whether a single batch or a batch group may run,
 * and a preparation step over the wrapped job parameters.
 */
package bxm.batch.core.context;

import bxm.batch.core.WrapedJobParameters;
import bxm.batch.core.constant.BatchType;
import bxm.batch.core.context.control.BasicBatchControlParameters;

import javax.sql.DataSource;

public interface BatchPreProcessor {
	public boolean checkIfRunnableBatch(
			String batchId, 
			BasicBatchControlParameters batchParameters, 
			BatchType batchType) throws Exception;

	/**
	 * Takes a data source instead of control parameters.
	 */
	public boolean checkIfRunnableBatchGroup(
			String batchId,
			DataSource dataSource,
			BatchType batchType) throws Exception;

	public void preProcess(
			String batchId, 
			DataSource dataSource, 
			WrapedJobParameters wrapedJobParameters,
			BatchType batchType,
			BasicBatchControlParameters basicBatchParameters) throws Exception;

}
