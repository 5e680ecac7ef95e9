/*
 * Chooses how a batch job is launched and wraps the launch in job logging and pre- and
 * post-processing. jobExecute routes DAEMON jobs to daemonExecuter, other jobs to extendedExecuter
 * when the batch context reports extension, and the rest to basicExecuter. The extended path loads
 * control parameters and runs the runnability check, the group check and a pre-processor before
 * launching, then closes with the job log and post-processor. On failure the basic and extended
 * paths log the error, build a failed JobExecution if none exists yet, and rethrow, so the logging
 * in their finally blocks receives a non-null execution.
 */
package bxm.batch.core.context;

import bxm.app.Application;
import bxm.batch.core.WrapedJobParameters;
import bxm.batch.core.constant.BatchType;
import bxm.batch.core.container.BatchApplicationContainer;
import bxm.batch.core.context.control.BasicBatchControlParameters;
import bxm.batch.core.context.control.BatchControlParameters;
import bxm.batch.core.context.util.BatchLogUtil;
import bxm.batch.core.launch.support.OnDemandJobLauncher;
import bxm.batch.core.launch.support.SyncJobLauncher;
import bxm.container.ApplicationContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.launch.JobLauncher;

public class BatchJobExecutor implements JobExecutor {
	private Logger logger = LoggerFactory.getLogger(BatchJobExecutor.class);

	@Override
	public JobExecution jobExecute(JobLauncher jobLauncher,
			ApplicationContainer container,  Application application, Job job,
			JobParameters jobParameters, BatchType batchType, boolean sync,
			JobExecution daemonJobExec, String scheduleId)
			throws Throwable {

		JobExecution jobExecution = null;

		boolean isExtend = BatchApplicationContainer.getApplicationContainer().getBatchContext().isBatchExtend();

		// DAEMON is tested first, so it reaches daemonExecuter whether or not extension is on;
		// that path returns nothing, so jobExecute returns null for daemon jobs.
		if(isExtend || BatchType.DAEMON == batchType){
			if(BatchType.DAEMON == batchType) {
				daemonExecuter(jobLauncher, container, application, job, jobParameters,
						batchType, sync, daemonJobExec);
			} else {
				jobExecution = extendedExecuter(jobLauncher, container, application, job, jobParameters,
						batchType, sync, scheduleId);
			}
		} else {
			jobExecution = basicExecuter(jobLauncher, container, application, job, jobParameters, batchType, sync, scheduleId);
		}

		return jobExecution;
	}

	private JobExecution basicExecuter(JobLauncher jobLauncher,
			ApplicationContainer container,  Application application, Job job,
			JobParameters jobParameters,
			BatchType batchType, boolean sync, String scheduleId)
					throws Throwable {

		JobExecution jobExecution = null;

		try {
			// The cast throws ClassCastException if the launcher passed for an ONDEMAND job is not
			// an OnDemandJobLauncher.
			if(BatchType.ONDEMAND == batchType){
				OnDemandJobLauncher onDemandJobLauncher = (OnDemandJobLauncher)jobLauncher;
				jobExecution = onDemandJobLauncher.run(container, application, job, jobParameters, sync, scheduleId);
			} else {
				// The job log is opened only for non-ONDEMAND runs, matching the endJobLog guard
				// in the finally block.
				BatchLogUtil.startJobLog(job.getName());
				jobExecution = jobLauncher.run(job, jobParameters);
			}
		} catch(Throwable th){
			logger.error(th.getMessage(), th);

			// Example: if jobLauncher.run throws before returning, jobExecution is still null, so
			// a failed execution is built from the parameters and job name and carries the cause;
			// the caller still gets the rethrown Throwable, while endJobLog records this failed
			// execution.
			if(jobExecution == null){
				jobExecution = FailedJobExecution.getFailedJobExecution(jobParameters, job.getName());
				jobExecution.addFailureException(th);
				logger.warn("JobExecution is null. JobExecution creation failed.");
			}

			throw th;
		} finally {
			if(BatchType.ONDEMAND != batchType){
				BatchLogUtil.endJobLog(jobExecution);
			}
		}

		return jobExecution;
	}

	private JobExecution extendedExecuter(JobLauncher jobLauncher,
			ApplicationContainer container, Application application, Job job,
			JobParameters jobParameters,
			BatchType batchType, boolean sync,String scheduleId)
					throws Throwable {

		boolean isStart = false;
		JobExecution jobExecution = null;
		WrapedJobParameters wrapedJobParameters = new WrapedJobParameters(jobParameters);
		// Filled by loadBatchControlParameters for this job name from the container's data source
		// before the checks read it.
		BasicBatchControlParameters basicBatchControlParameters = BatchApplicationContainer.getBatchControlParameters();
		BatchPreProcessor batchPreProcessor = BatchApplicationContainer.getPreProcessor();

		try {
			basicBatchControlParameters.loadBatchControlParameters(
					job.getName(), container.getDataSoruce());

			// A job barred by its control parameters or its group check fails here, before
			// pre-processing; because isStart stays false, the finally block still ends the job
			// log and runs the post-processor for it.
			if(!batchPreProcessor.checkIfRunnableBatch(job.getName(), basicBatchControlParameters, batchType)){
				throw new RestrictedBatchJobIdException(job.getName());
			}			

			if(!batchPreProcessor.checkIfRunnableBatchGroup(job.getName(), container.getDataSoruce(), batchType)){
				throw new RestrictedBatchJobIdException(job.getName(), "batch group check is failed!.");
			}

			// The launchers below read wrapedJobParameters.getJobParameters() after this call,
			// while postProcess in the finally block gets the original jobParameters.
			batchPreProcessor.preProcess(
					job.getName(), 
					container.getDataSoruce(), 
					wrapedJobParameters, 
					batchType,
					basicBatchControlParameters);

			if(BatchType.GENERAL == batchType){
				BatchLogUtil.startJobLog(job.getName());
				isStart = true;
				SyncJobLauncher syncJobLauncher = (SyncJobLauncher)jobLauncher;
				jobExecution = syncJobLauncher.run(job, wrapedJobParameters.getJobParameters(), container.getDataSoruce(), basicBatchControlParameters, scheduleId);

			} else if(BatchType.ONDEMAND == batchType){

				logger.debug("jobparameters : [{}]", wrapedJobParameters.getJobParameters());

				// The on-demand launcher takes the BatchControlParameters obtained through this
				// cast, not the basic holder.
				BatchControlParameters batchControlParameters = ((BatchControlParameters)basicBatchControlParameters).getBatchControlParameters();
				// Set before the launch, so an ONDEMAND run whose launcher throws still skips
				// endJobLog and postProcess and only logs its exit status.
				isStart = true;
				OnDemandJobLauncher onDemandJobLauncher = (OnDemandJobLauncher)jobLauncher;
				jobExecution = onDemandJobLauncher.run(container, application, job, wrapedJobParameters.getJobParameters(), batchControlParameters, sync, scheduleId);

			} else {
				throw new RuntimeException("Invalid batch type. "+batchType);
			}
		} catch(Throwable th){
			logger.error(th.getMessage(), th);

			if(jobExecution == null){
				jobExecution = FailedJobExecution.getFailedJobExecution(jobParameters, job.getName());
				jobExecution.addFailureException(th);
				logger.warn("JobExecution is null. JobExecution creation failed.");
			}

			throw th;
		} finally {

			// Only a started ONDEMAND run skips endJobLog and postProcess; GENERAL runs and
			// ONDEMAND runs rejected before launch take the else branch.
			if(BatchType.ONDEMAND == batchType && isStart){

				if(BatchType.ONDEMAND == batchType){
					ExitStatus exitStatus = null;

					// This is null only when the launcher returned null without throwing, since
					// the catch replaces a null with a failed execution; UNKNOWN keeps getExitCode
					// from being called on null.
					if(jobExecution == null){
						exitStatus = ExitStatus.UNKNOWN;
					} else {
						exitStatus = jobExecution.getExitStatus();
					}

					logger.info("OndemandBatch Sync : [{}] , ExitStatus : [{}]", sync, exitStatus.getExitCode());
				}
			} else {
				BatchLogUtil.endJobLog(jobExecution);
				BatchPostProcessor batchPostProcessor = BatchApplicationContainer.getPostProcessor();
				batchPostProcessor.postProcess(job.getName(), 
						container.getDataSoruce(), 
						jobParameters, 
						jobExecution, 
						batchType, 
						basicBatchControlParameters);
			}
		}

		return jobExecution;
	}	

	private void daemonExecuter(JobLauncher jobLauncher,
			ApplicationContainer container,  Application application, Job job,
			JobParameters jobParameters,
			BatchType batchType, boolean sync, JobExecution daemonJobExec)
					throws Throwable {

		WrapedJobParameters wrapedJobParameters = new WrapedJobParameters(jobParameters);
		BatchPreProcessor batchPreProcessor = BatchApplicationContainer.getPreProcessor();

		try {
			// Control parameters are passed as null because the daemon path loads none; it also
			// runs no runnability checks and opens no job log.
			batchPreProcessor.preProcess(
					job.getName(), 
					container.getDataSoruce(), 
					wrapedJobParameters, 
					batchType,
					null);


			// Runs the job directly on the execution supplied by the caller instead of going
			// through jobLauncher.
			job.execute(daemonJobExec);

		} catch(Throwable th){
			logger.error(th.getMessage(), th);
			throw th;
		} finally {
			// Post-processing runs whether execute succeeds or throws, with the caller's execution
			// and null control parameters.
			BatchPostProcessor batchPostProcessor = BatchApplicationContainer.getPostProcessor();
			batchPostProcessor.postProcess(job.getName(), 
					container.getDataSoruce(), 
					jobParameters, 
					daemonJobExec, 
					batchType, 
					null);
		}
	}
}
