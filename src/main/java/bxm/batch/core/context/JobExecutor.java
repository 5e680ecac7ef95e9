/*
 * Declares one method that takes a JobLauncher, Job and JobParameters, plus the container,
 * application, batch type, a sync flag, a daemon execution and a schedule id, and returns a
 * JobExecution. It may throw any Throwable.
 */
package bxm.batch.core.context;

import bxm.app.Application;
import bxm.batch.core.constant.BatchType;
import bxm.container.ApplicationContainer;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.launch.JobLauncher;

public interface JobExecutor {
	
	public JobExecution jobExecute(JobLauncher jobLauncher, 
			ApplicationContainer container, 
			Application application,
			Job job, 
			JobParameters jobParameters, 
			BatchType batchType, 
			boolean sync, 
			JobExecution daemonJobExec,
			String scheduleId) throws Throwable;
}
