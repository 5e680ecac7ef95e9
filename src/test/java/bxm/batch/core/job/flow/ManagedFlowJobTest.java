/*
 * Gets a flow from BatchApplicationContainer.getSimpleFlow while the static container is a proxy
 * that returns null for every call, and checks it is a ManagedSimpleFlow. It then names the flow,
 * gives it transitions out of order and builds its state index. The flow is wrapped in a
 * ManagedFlowJob and launched with a map-based repository, and the run must complete with the
 * steps in transition order. ran collects step names as the tasklets run; repository must be set
 * before step builds any step.
 */
package bxm.batch.core.job.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.job.flow.FlowExecutionStatus;
import org.springframework.batch.core.job.flow.support.StateTransition;
import org.springframework.batch.core.job.flow.support.state.EndState;
import org.springframework.batch.core.job.flow.support.state.StepState;
import org.springframework.batch.core.launch.support.SimpleJobLauncher;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.repository.support.MapJobRepositoryFactoryBean;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.core.step.tasklet.TaskletStep;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.batch.support.transaction.ResourcelessTransactionManager;

import bxm.batch.core.container.BatchApplicationContainer;
import bxm.batch.core.job.flow.support.AbstractSimpleFlow;
import bxm.batch.core.job.flow.support.ManagedSimpleFlow;
import bxm.container.ApplicationContainer;

public class ManagedFlowJobTest {

	private final List<String> ran = new ArrayList<String>();

	private JobRepository repository;

	@Test
	public void runsTheStepsOfTheContainersSimpleFlowInTransitionOrder() throws Exception {
		ApplicationContainer previous = BatchApplicationContainer.getApplicationContainer();
		// The old container is put back in finally so the proxy does not stay installed for other
		// tests in the JVM.
		BatchApplicationContainer.setApplicationContainer((ApplicationContainer) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ApplicationContainer.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return null;
					}
				}));
		AbstractSimpleFlow flow;
		try {
			flow = BatchApplicationContainer.getSimpleFlow();
		} finally {
			BatchApplicationContainer.setApplicationContainer(previous);
		}
		assertTrue(flow instanceof ManagedSimpleFlow);

		// A map repository with a resourceless transaction manager needs no database; it must
		// exist before step() is called, since each step takes it.
		repository = new MapJobRepositoryFactoryBean(new ResourcelessTransactionManager()).getJobRepository();
		StepState s1 = step("s1");
		StepState s3 = step("s3");
		flow.setName("flow1");
		// s1 leads to s3 on COMPLETED and to the failed end on anything else; s3 leads to s2 and
		// s2 to the completed end, so the list order s1, s3, s2 is not the run order it sets up.
		flow.setStateTransitions(Arrays.asList(
				StateTransition.createStateTransition(s1, "COMPLETED", "s3"),
				StateTransition.createStateTransition(s1, "*", "failed"),
				StateTransition.createStateTransition(s3, "s2"),
				StateTransition.createStateTransition(step("s2"), "end"),
				StateTransition.createEndStateTransition(new EndState(FlowExecutionStatus.FAILED, "failed")),
				StateTransition.createEndStateTransition(new EndState(FlowExecutionStatus.COMPLETED, "end"))));
		// Builds the per-state transition sets that the next two checks read: s1 has two entries,
		// and s3's first leads to s2.
		flow.afterPropertiesSet();
		assertEquals(2, flow.getStateTransitions().get("s1").size());
		assertEquals("s2", flow.getStateTransitions().get("s3").first().getNext());

		ManagedFlowJob job = new ManagedFlowJob("flowJob");
		job.setFlow(flow);
		job.setJobRepository(repository);
		job.afterPropertiesSet();
		SimpleJobLauncher launcher = new SimpleJobLauncher();
		launcher.setJobRepository(repository);
		launcher.afterPropertiesSet();
		JobExecution execution = launcher.run(job, new JobParameters());

		assertEquals(BatchStatus.COMPLETED, execution.getStatus());
		// s1 finishes COMPLETED, so its specific transition wins over "*", giving s1, s3, s2 and
		// never the failed end.
		assertEquals(Arrays.asList("s1", "s3", "s2"), ran);
	}

	/**
	 * Each step appends its own name to ran when executed and finishes in one call.
	 */
	private StepState step(final String name) {
		TaskletStep step = new TaskletStep(name);
		step.setJobRepository(repository);
		step.setTransactionManager(new ResourcelessTransactionManager());
		step.setTasklet(new Tasklet() {
			public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {
				ran.add(name);
				return RepeatStatus.FINISHED;
			}
		});
		return new StepState(step);
	}
}
