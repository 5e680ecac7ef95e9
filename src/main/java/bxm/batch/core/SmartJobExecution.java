package bxm.batch.core;

import java.util.Collections;

import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobInstance;
import org.springframework.batch.core.StepExecution;

import bxm.common.util.concurrent.worker.Worker;

/**
 * {@link JobExecution} whose steps run as {@link SmartStepExecution}s (suspend, resume, commit interval), holding the
 * worker that runs the job so that it can be stopped by force.
 */
public class SmartJobExecution extends JobExecution {

	private static final long serialVersionUID = 4213187472407390722L;

	/** not serialized: the in-memory DAOs copy executions through serialization */
	private transient volatile Worker worker;

	public SmartJobExecution(JobInstance job) {
		super(job);
	}

	@Override
	public StepExecution createStepExecution(String stepName) {
		SmartStepExecution stepExecution = new SmartStepExecution(stepName, this);
		addSmartStepExecution(stepExecution);
		return stepExecution;
	}

	/**
	 * Adds the step execution to this job execution (again adding one already added changes nothing).
	 */
	public void addSmartStepExecution(SmartStepExecution stepExecution) {
		addStepExecutions(Collections.<StepExecution> singletonList(stepExecution));
	}

	public Worker getWorker() {
		return worker;
	}

	public void setWorker(Worker worker) {
		this.worker = worker;
	}
}
