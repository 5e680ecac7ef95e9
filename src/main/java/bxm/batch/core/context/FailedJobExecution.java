/*
 * Builds a JobExecution for a given job name and parameters that is already marked as failed and
 * finished.
 */
package bxm.batch.core.context;

import java.util.Date;

import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobInstance;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.item.ExecutionContext;

public class FailedJobExecution {

	public static JobExecution getFailedJobExecution(JobParameters jobParameters, String jobName){
		
		JobInstance jobInstance = new JobInstance(-1L, jobParameters, jobName);
		JobExecution jobExecution = new JobExecution(jobInstance);
		// The create, last-updated and end times each come from a separate new Date(), so they can
		// differ by a few milliseconds.
		jobExecution.setCreateTime(new Date());
		jobExecution.setExecutionContext(new ExecutionContext());
		jobExecution.setLastUpdated(new Date());
		// Both the exit status and the batch status are set to FAILED, so a caller that checks
		// either one sees a failure.
		jobExecution.setExitStatus(ExitStatus.FAILED);
		jobExecution.setStatus(BatchStatus.FAILED);
		jobExecution.setEndTime(new Date());
					
		return jobExecution;
	}
}
