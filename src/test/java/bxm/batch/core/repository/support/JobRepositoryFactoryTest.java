/*
 * Checks the JDBC job repository built by JobRepositoryFactory against an H2 schema. The tests
 * cover completed and failed runs, restarts, the refusal to create an execution inside an open
 * transaction, and the extension columns of the execution table. Each test gets its own database
 * and a repository from setUp. run() builds a fresh one-step job over that repository, and its
 * tasklet fails while the flag passed in is true. Results are read back with plain SQL and through
 * a JobExplorerFactory over the same data source.
 */
package bxm.batch.core.repository.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.job.SimpleJob;
import org.springframework.batch.core.launch.support.SimpleJobLauncher;
import org.springframework.batch.core.repository.JobInstanceAlreadyCompleteException;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.core.step.tasklet.TaskletStep;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

import bxm.batch.BatchApplicationContext;
import bxm.batch.core.SmartJobExecution;
import bxm.batch.core.SmartStepExecution;
import bxm.batch.core.explorer.support.JobExplorerFactory;

public class JobRepositoryFactoryTest {

	/**
	 * Incremented for each test so each one gets its own database name, jobrepo1, jobrepo2 and so
	 * on. With DB_CLOSE_DELAY=-1 and no drop, a shared name would carry over the previous test's
	 * rows.
	 */
	private static int dbCount;

	private DataSource dataSource;

	private JdbcTemplate jdbc;

	private JobRepositoryFactory factory;

	private JobRepository repository;

	/**
	 * The same parameters in every run map each run to one job instance, which the restart and
	 * already-complete tests depend on.
	 */
	private final JobParameters params = new JobParametersBuilder().addString("run", "1").toJobParameters();

	@Before
	public void setUp() throws Exception {
		dataSource = new DriverManagerDataSource("jdbc:h2:mem:jobrepo" + (++dbCount)
				+ ";MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema/bxm-batch-h2.sql'", "sa", "");
		jdbc = new JdbcTemplate(dataSource);
		factory = new JobRepositoryFactory();
		factory.setDataSource(dataSource);
		// afterPropertiesSet must run before getObject.
		factory.afterPropertiesSet();
		repository = factory.getObject();
	}

	@Test
	public void runsJobAndRefusesCompletedInstance() throws Exception {
		JobExecution execution = run(new AtomicBoolean(false));

		assertEquals(BatchStatus.COMPLETED, execution.getStatus());
		assertTrue(execution instanceof SmartJobExecution);
		assertTrue(execution.getStepExecutions().iterator().next() instanceof SmartStepExecution);
		// Joins execution, instance and the run parameter, so one row proves the job name, status,
		// domain and stored parameter value together.
		Map<String, Object> row = jdbc.queryForMap("SELECT I.JOB_NAME, E.STATUS, E.DOMAIN_ID, P.STRING_VAL"
				+ " FROM F_BATCH_JOB_EXECUTION E, F_BATCH_JOB_INSTANCE I, F_BATCH_JOB_PARAMS P"
				+ " WHERE E.JOB_INSTANCE_ID = I.JOB_INSTANCE_ID AND P.JOB_INSTANCE_ID = I.JOB_INSTANCE_ID"
				+ " AND P.KEY_NAME = 'run' AND E.JOB_EXECUTION_ID = ?", execution.getId());
		assertEquals("job1", row.get("JOB_NAME"));
		assertEquals("COMPLETED", row.get("STATUS"));
		assertEquals(BatchApplicationContext.getDomainId(), row.get("DOMAIN_ID"));
		assertEquals("1", row.get("STRING_VAL"));
		assertEquals("COMPLETED", jdbc.queryForObject("SELECT STATUS FROM F_BATCH_STEP_EXECUTION"
				+ " WHERE JOB_EXECUTION_ID = ? AND STEP_NAME = 'step1'", String.class, execution.getId()));
		// One context row each for the job execution and its single step execution.
		assertEquals(1, count("F_BATCH_JOB_EXECUTION_CONTEXT"));
		assertEquals(1, count("F_BATCH_STEP_EXECUTION_CONTEXT"));

		JobExplorerFactory explorerFactory = new JobExplorerFactory();
		explorerFactory.setDataSource(dataSource);
		// The explorer reads the same tables and must see the step as COMPLETED.
		assertEquals(BatchStatus.COMPLETED, explorerFactory.getObject().getJobExecution(execution.getId())
				.getStepExecutions().iterator().next().getStatus());

		try {
			run(new AtomicBoolean(false));
			fail("a completed instance ran again");
		} catch (JobInstanceAlreadyCompleteException e) {
			// the launcher's declared exception, as its callers catch it
		}
		// The refused run added no execution row.
		assertEquals(1, count("F_BATCH_JOB_EXECUTION"));
	}

	@Test
	public void failedJobRestarts() throws Exception {
		// The tasklet reads the flag on each execute, so flipping it between runs changes how the
		// next run behaves.
		AtomicBoolean failing = new AtomicBoolean(true);
		JobExecution first = run(failing);
		assertEquals(BatchStatus.FAILED, first.getStatus());

		failing.set(false);
		JobExecution second = run(failing);
		assertEquals(BatchStatus.COMPLETED, second.getStatus());
		// Both runs share one job instance, giving 2 executions and 1 instance.
		assertEquals(first.getJobId(), second.getJobId());
		assertEquals(2, count("F_BATCH_JOB_EXECUTION"));
		assertEquals(1, count("F_BATCH_JOB_INSTANCE"));
	}

	@Test
	public void createInsideOpenTransactionIsRefused() {
		// The callback returns the exception instead of throwing it, so the template commits
		// normally and the test can check the exception's type.
		Object result = new TransactionTemplate(new DataSourceTransactionManager(dataSource)).execute(
				new TransactionCallback<Object>() {
					public Object doInTransaction(TransactionStatus status) {
						try {
							return repository.createJobExecution("job1", params);
						} catch (Exception e) {
							return e;
						}
					}
				});
		assertTrue(result instanceof IllegalStateException);
		// The refusal came before any instance was written.
		assertEquals(0, count("F_BATCH_JOB_INSTANCE"));
	}

	@Test
	public void extensionColumnsLeaveVersionAlone() throws Exception {
		JobExecution execution = repository.createJobExecution("job1", params);
		((ExtendDataSourceAwareJobRepository) repository).updateExt(execution, "/logs/job1.log", "S01");
		((JdbcContainerJobExecutionDao) factory.getJobExecutionDao()).updateJobExecutionSuspendStatus(execution, true);
		// The status update comes last, after the extension writes, and the row must still show
		// all three extension values alongside the new status.
		execution.setStatus(BatchStatus.STOPPED);
		repository.update(execution);

		Map<String, Object> row = jdbc.queryForMap("SELECT STATUS, LOG_FILE_NAME, SCHEDULE_ID, SUSPEND_YN"
				+ " FROM F_BATCH_JOB_EXECUTION WHERE JOB_EXECUTION_ID = ?", execution.getId());
		assertEquals("STOPPED", row.get("STATUS"));
		assertEquals("/logs/job1.log", row.get("LOG_FILE_NAME"));
		assertEquals("S01", row.get("SCHEDULE_ID"));
		// true from updateJobExecutionSuspendStatus is stored as Y.
		assertEquals("Y", row.get("SUSPEND_YN"));
	}

	/**
	 * Builds a new step, job and launcher on each call over the shared repository and runs them
	 * with params.
	 */
	private JobExecution run(final AtomicBoolean failing) throws Exception {
		TaskletStep step = new TaskletStep("step1");
		step.setJobRepository(repository);
		step.setTransactionManager(new DataSourceTransactionManager(dataSource));
		step.setTasklet(new Tasklet() {
			public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {
				if (failing.get()) {
					throw new IllegalStateException("planned failure");
				}
				return RepeatStatus.FINISHED;
			}
		});
		SimpleJob job = new SimpleJob("job1");
		job.setJobRepository(repository);
		job.addStep(step);
		SimpleJobLauncher launcher = new SimpleJobLauncher();
		launcher.setJobRepository(repository);
		launcher.afterPropertiesSet();
		return launcher.run(job, params);
	}

	private int count(String table) {
		// The table name is concatenated into the SQL, and only constant names are passed in.
		return jdbc.queryForObject("SELECT COUNT(*) FROM " + table, Integer.class);
	}
}
