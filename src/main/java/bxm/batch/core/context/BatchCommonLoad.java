/*
 * Puts per-run batch state into the LApplicationContext data container before a job starts.
 * preload runs four steps in a fixed order: the step execution option and info, then the job
 * instance and execution ids, then a new log sequence generator, then an empty current-step map.
 * The step option and info come from system properties for GENERAL batches and from job parameters
 * for ONDEMAND batches.
 */
package bxm.batch.core.context;

import bxm.batch.core.constant.BatchType;
import bxm.batch.core.constant.BxmBatchConstants;
import bxm.batch.core.constant.StepExecOption;
import bxm.batch.core.context.util.SequenceNumberGenerator;
import bxm.common.util.StringUtils;
import bxm.container.LApplicationContext;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;

public class BatchCommonLoad {

	private static Logger logger = LoggerFactory
			.getLogger(BatchCommonLoad.class);
	
	/**
	 * Job parameter keys read only for ONDEMAND batches; the GENERAL path reads the same values
	 * from the system properties named in BxmBatchConstants.
	 */
	private static String OND_STEP_EXEC_OPT= "@StepOpt";
	private static String OND_STEP_EXEC_INFO= "@StepInfo";
	
	public static void preload(String jobId, BatchType batchType, JobParameters jobParameters, JobExecution jobExecution){

		loadStepExecInfo(jobId, batchType, jobParameters);
		loadJobExecInfo(jobExecution);
		loadLogSequence();
		initStepInfo();
	}

	private static void loadStepExecInfo(String jobId, BatchType batchType, JobParameters jobParameters){


		// Only GENERAL and ONDEMAND load step options; any other batch type, such as DAEMON,
		// leaves both step keys unset.
		if (BatchType.GENERAL == batchType) {

			String stepExecOpt = System.getProperty(BxmBatchConstants.NAME_STEP_EXEC_OPT);
			
			if(StringUtils.hasText(stepExecOpt)) {
				// The option text is looked up through an enum constant; when it matches no option
				// the result is null and nothing is stored under _STEP_EXEC_OPT_.
				StepExecOption stepExecOption = StepExecOption.ONLY_STEP.getValue(stepExecOpt);
				if (stepExecOption != null) {
					LApplicationContext.getDataContainer().put("_STEP_EXEC_OPT_", stepExecOption);
				}
			}
			
			String stepExecInfo = System.getProperty(BxmBatchConstants.NAME_STEP_EXEC_INFO);
			
			if(StringUtils.hasText(stepExecInfo)) {
				LApplicationContext.getDataContainer().put("_STEP_EXEC_INFO_", stepExecInfo);
			}
			
		} else if (BatchType.ONDEMAND == batchType) {
			
			// The option is read only when both @StepOpt and @StepInfo are present.
			if (jobParameters.getParameters().containsKey(OND_STEP_EXEC_OPT) && jobParameters.getParameters().containsKey(OND_STEP_EXEC_INFO)) {
				
				String stepExecOpt = jobParameters.getString(OND_STEP_EXEC_OPT);
				StepExecOption stepExecOption = StepExecOption.ONLY_STEP.getValue(stepExecOpt);
				if (stepExecOption != null) {
					LApplicationContext.getDataContainer().put("_STEP_EXEC_OPT_", stepExecOption);
				}
			}

			// This sits outside the pair check, so _STEP_EXEC_INFO_ is put even when only one key,
			// or neither, is present.
			String stepExecInfo = jobParameters.getString(OND_STEP_EXEC_INFO);
			LApplicationContext.getDataContainer().put("_STEP_EXEC_INFO_", stepExecInfo);
		} 
	}

	private static void loadJobExecInfo(JobExecution jobExecution){
		// A null execution leaves both id keys unset. getJobId gives the job instance id, which
		// differs from the execution id because one instance can own several executions across
		// restarts.
		if(jobExecution != null){
			LApplicationContext.getDataContainer().put("_JOB_INST_ID_", jobExecution.getJobId());
			LApplicationContext.getDataContainer().put("_JOB_EXEC_ID_", jobExecution.getId());
		}
	}
	
	private static void loadLogSequence(){
		// Each preload puts a new generator instance rather than reusing the one from an earlier
		// run.
		LApplicationContext.getDataContainer().put("_JOB_LOG_SEQ_NUM_", new SequenceNumberGenerator());
	}

	private static void initStepInfo(){
		// Starts empty; maps a string key to a map of attributes.
		Map<String, Map<String, Object>> stepInfos = new HashMap<String, Map<String, Object>>();
		LApplicationContext.getDataContainer().put("_CURRENT_STEP_INFO_", stepInfos);
	}
}
