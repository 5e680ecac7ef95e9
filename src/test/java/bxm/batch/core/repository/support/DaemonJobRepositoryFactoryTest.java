/*
 * Runs a one-step job through a repository made by DaemonJobRepositoryFactory, with no data source
 * set. It checks that the job completes, that its executions are the Smart subtypes, and that the
 * step is counted once.
 */
package bxm.batch.core.repository.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.job.SimpleJob;
import org.springframework.batch.core.launch.support.SimpleJobLauncher;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.core.step.tasklet.TaskletStep;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.batch.support.transaction.ResourcelessTransactionManager;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

import bxm.batch.core.SmartJobExecution;
import bxm.batch.core.SmartStepExecution;

public class DaemonJobRepositoryFactoryTest {

	@Test
	public void runsJobInMemory() throws Exception {
		// as DaemonBatchJobRunner swaps in the daemon repository
		DefaultListableBeanFactory beanFactory = new DefaultListableBeanFactory();
		// createBean builds the factory with the bean factory's autowiring and init callbacks, and
		// registerSingleton stores that object under the name jobRepository.
		beanFactory.registerSingleton("jobRepository", beanFactory.createBean(DaemonJobRepositoryFactory.class));
		// The & prefix returns the FactoryBean itself rather than its product, so the test can
		// call getObject on the JobRepositoryFactory it is.
		JobRepository repository = ((JobRepositoryFactory) beanFactory.getBean("&jobRepository")).getObject();

		TaskletStep step = new TaskletStep("step1");
		step.setJobRepository(repository);
		step.setTransactionManager(new ResourcelessTransactionManager());
		step.setTasklet(new Tasklet() {
			public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {
				return RepeatStatus.FINISHED;
			}
		});
		SimpleJob job = new SimpleJob("daemonJob");
		job.setJobRepository(repository);
		job.addStep(step);
		SimpleJobLauncher launcher = new SimpleJobLauncher();
		launcher.setJobRepository(repository);
		launcher.afterPropertiesSet();

		JobExecution execution = launcher.run(job, new JobParametersBuilder().addString("_daemon_guid_", "g1")
				.toJobParameters());

		assertEquals(BatchStatus.COMPLETED, execution.getStatus());
		assertTrue(execution instanceof SmartJobExecution);
		assertTrue(execution.getStepExecutions().iterator().next() instanceof SmartStepExecution);
		// The count is read back through the same repository, so the step execution must have been
		// stored in it, not only returned.
		assertEquals(1, repository.getStepExecutionCount(execution.getJobInstance(), "step1"));
	}
}
