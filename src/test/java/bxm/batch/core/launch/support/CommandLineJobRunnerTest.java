/*
 * Runs CommandLineJobRunner against real job XML and an in-memory H2 database in Oracle mode, then
 * checks exit codes, repository rows and what the runner leaves behind. The database pool is
 * opened once for the class and dropped after the last test. Each test gets a fresh temporary
 * folder, which application() fills with a config file, the sample job and a waiting job. The
 * config-location system property points the whole process at that config, so it is set before
 * start or main is called. The nested tasklets and the pre-processor are referenced by class name
 * from the generated job and config XML.
 */
package bxm.batch.core.launch.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Hashtable;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.sql.DataSource;
import javax.tools.ToolProvider;

import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.launch.support.SystemExiter;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.jdbc.core.JdbcTemplate;

import bxm.batch.core.WrapedJobParameters;
import bxm.batch.core.constant.BatchType;
import bxm.batch.core.context.BatchContextPreProcessor;
import bxm.batch.core.context.control.BasicBatchControlParameters;
import bxm.batch.core.context.util.BatchContextUtil;
import bxm.container.ApplicationContainerLoader;
import bxm.container.ApplicationContextTrace;

public class CommandLineJobRunnerTest {

	/**
	 * The same URL is written into the generated config, so the runner and the test's own pool
	 * reach one database. DB_CLOSE_DELAY=-1 keeps that in-memory database alive while no
	 * connection is open, and INIT runs the schema script when a connection opens.
	 */
	private static final String URL = "jdbc:h2:mem:cljr;MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema/bxm-batch-h2.sql'";

	/**
	 * A new folder for each test lets every test create bxm-batch.xml and apps/sample under the
	 * same relative names.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Shared by all tests and by the queries that check what the runner wrote.
	 */
	private static JdbcConnectionPool dataSource;

	@BeforeClass
	public static void createDatabase() {
		dataSource = JdbcConnectionPool.create(URL, "sa", "");
	}

	@AfterClass
	public static void dropDatabase() {
		// Dropping all objects clears the named in-memory database, which DB_CLOSE_DELAY=-1 would
		// otherwise keep for the rest of the JVM. The property is cleared so no later test class
		// sees a config that sat in a deleted folder.
		new JdbcTemplate(dataSource).execute("DROP ALL OBJECTS");
		dataSource.dispose();
		System.clearProperty("config-location");
	}

	/**
	 * Builds an application directory at apps/sample under the temp root, holding the copied
	 * sample job and a waitingJob, and writes the config at the temp root itself. The config is
	 * written before the property is set to its URI.
	 */
	private File application() throws Exception {
		File config = folder.newFile("bxm-batch.xml");
		write(config, "<bxm-instance name='test' domain='DEFAULT'><data-source url=\"" + URL + "\"/></bxm-instance>");
		System.setProperty("config-location", config.toURI().toString());
		File app = folder.newFolder("apps", "sample");
		// The source path is relative, so the tests must run with the project root as working
		// directory.
		Files.copy(new File("example/apps/sample/sampleJob.xml").toPath(), new File(app, "sampleJob.xml").toPath());
		// Every test gets waitingJob, even the tests that never launch it.
		taskletJob(app, "waitingJob", WaitingTasklet.class);
		return app;
	}

	/**
	 * Writes the job XML of a job whose one step runs the tasklet.
	 */
	private static void taskletJob(File app, String jobId, Class<? extends Tasklet> tasklet) throws Exception {
		// Step and tasklet bean ids are derived from jobId, so waitingJob gets the step
		// waitingJobStep, which the stop test polls for by name. The tasklet class is named by its
		// binary name, so a nested class must be public and static and have a no-argument
		// constructor for the bean to be created.
		write(new File(app, jobId + ".xml"), "<beans xmlns='http://www.springframework.org/schema/beans' xmlns:batch='http://www.springframework.org/schema/batch'"
				+ " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:schemaLocation='http://www.springframework.org/schema/beans"
				+ " http://www.springframework.org/schema/beans/spring-beans-3.2.xsd http://www.springframework.org/schema/batch"
				+ " http://www.springframework.org/schema/batch/spring-batch-2.1.xsd'><batch:job id='" + jobId + "' job-repository='jobRepository'>"
				+ "<batch:step id='" + jobId + "Step'><batch:tasklet ref='" + jobId + "Tasklet' transaction-manager='transactionManager'/></batch:step></batch:job>"
				+ "<bean id='" + jobId + "Tasklet' class='" + tasklet.getName() + "'/></beans>");
	}

	@Test
	public void runsTheExampleJobOnceAndMapsItsExitCodes() throws Exception {
		File app = application();
		File input = folder.newFile("members.txt");
		// The expected output below shows each record with its name upper-cased and its amount
		// raised by a tenth, 1000 to 1100 and 25000 to 27500, in fixed widths.
		write(input, "00001kim             1000\n00002lee            25000\n");
		File output = new File(folder.getRoot(), "members.out");
		String[] params = { "inputFile=" + input.getPath(), "outputFile=" + output.getPath() };

		assertEquals(0, new CommandLineJobRunner().start(app.getPath(), "sample", "sampleJob", params, Collections.<String> emptySet()));
		assertEquals("00001KIM       0000001100\n00002LEE       0000027500\n", new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8));
		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
		// The join by job name expects one execution of sampleJob; queryForObject throws if there
		// are more.
		assertEquals("COMPLETED", jdbcTemplate.queryForObject("SELECT E.STATUS FROM F_BATCH_JOB_EXECUTION E JOIN F_BATCH_JOB_INSTANCE I"
				+ " ON E.JOB_INSTANCE_ID = I.JOB_INSTANCE_ID WHERE I.JOB_NAME = 'sampleJob'", String.class));

		// already complete with the same parameters, no such job, and the instance is released each time
		assertEquals(1, new CommandLineJobRunner().start(app.getPath(), "sample", "sampleJob", params, Collections.<String> emptySet()));
		assertEquals(2, new CommandLineJobRunner().start(app.getPath(), "sample", "noSuchJob", new String[0], Collections.<String> emptySet()));
		assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM BXM_RUNTIME_INSTANCE", Integer.class).intValue());
		assertEquals(null, ApplicationContainerLoader.getCurrentApplicationContainer());
	}

	@Test
	public void aRunningJobStopsOnAJmxCommandAndTooFewArgumentsExitOne() throws Exception {
		final File app = application();
		// start blocks until the job ends, so it runs on its own thread while this thread sends
		// the stop.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<Integer> result = executor.submit(new Callable<Integer>() {
			@Override
			public Integer call() {
				return new CommandLineJobRunner().start(app.getPath(), "sample", "waitingJob", new String[] { "run=1" }, Collections.<String> emptySet());
			}
		});
		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
		// Waits until the step row exists, so the stop command reaches a job that is already
		// inside its step.
		while (jdbcTemplate.queryForObject("SELECT COUNT(*) FROM F_BATCH_STEP_EXECUTION WHERE STEP_NAME = 'waitingJobStep'", Integer.class) == 0) {
			Thread.sleep(50);
		}
		// queryForObject needs exactly one runtime-instance row, the one of the running job.
		String instanceId = jdbcTemplate.queryForObject("SELECT BXM_INSTANCE_ID FROM BXM_RUNTIME_INSTANCE", String.class);
		// The domain DEFAULT matches the one written into the generated config.
		JobRunnerUtils.commandMbeanRegistry(ApplicationContainerLoader.getCurrentApplicationContainer(), instanceId, "DEFAULT",
				new Hashtable<String, String>(), "stop", "waitingJob", null);
		// get blocks until start returns; a stopped run yields exit code 1 and leaves its step
		// STOPPED.
		assertEquals(1, result.get().intValue());
		assertEquals("STOPPED", jdbcTemplate.queryForObject("SELECT STATUS FROM F_BATCH_STEP_EXECUTION WHERE STEP_NAME = 'waitingJobStep'", String.class));
		executor.shutdown();

		// A one-element array lets the anonymous exiter record the code from inside the callback.
		final int[] status = { -1 };
		// Replacing the exiter keeps main from ending the JVM and captures the code main passes to
		// it.
		CommandLineJobRunner.presetSystemExiter(new SystemExiter() {
			@Override
			public void exit(int code) {
				status[0] = code;
			}
		});
		// Only the application path and name are given, with no job name, and main answers that
		// with exit code 1.
		CommandLineJobRunner.main(new String[] { app.getPath(), "sample" });
		assertEquals(1, status[0]);
	}

	@Test
	public void aTaskletRegistersABeanOfAnApplicationClassByName() throws Exception {
		File app = application();
		File source = folder.newFile("Order.java");
		write(source, "package app; public class Order {}");
		// Compiles Order into the application directory, giving app/app/Order.class, which only
		// that directory holds. run returns 0 on success, and getSystemJavaCompiler is null on a
		// runtime without a compiler.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", app.getPath(), source.getPath()));
		taskletJob(app, "registerJob", RegisteringTasklet.class);
		ClassLoader loader = Thread.currentThread().getContextClassLoader();

		assertEquals(0, new CommandLineJobRunner().start(app.getPath(), "sample", "registerJob", new String[0], Collections.<String> emptySet()));
		// The context class loader must be the caller's again once start returns.
		assertSame(loader, Thread.currentThread().getContextClassLoader());
	}

	@Test
	public void anExecutionWhoseContextPreProcessingFailsEndsFailedSoItsInstanceRunsAgain() throws Exception {
		File app = application();
		// Overwrites the config that application() pointed config-location at, adding a
		// pre-processor that always throws.
		write(new File(folder.getRoot(), "bxm-batch.xml"), "<bxm-instance name='test' domain='DEFAULT'><data-source url=\"" + URL + "\"/><batch-context batch-extend='true'>"
				+ "<batch-context-pre-processor>" + FailingContextPreProcessor.class.getName() + "</batch-context-pre-processor></batch-context></bxm-instance>");
		// The step's WaitingTasklet never finishes on its own, so these runs can end only because
		// the failure comes before the step's loop.
		taskletJob(app, "unpreparedJob", WaitingTasklet.class);

		// Both runs use the same parameters. The second run may start only because the first one
		// ended FAILED rather than COMPLETED, and it fails the same way.
		for (int run = 0; run < 2; run++) {
			assertEquals(1, new CommandLineJobRunner().start(app.getPath(), "sample", "unpreparedJob", new String[] { "run=1" }, Collections.<String> emptySet()));
		}
		// END_TIME IS NOT NULL counts only executions that were closed, so an execution left open
		// would be missing from the list.
		assertEquals("[FAILED, FAILED]", new JdbcTemplate(dataSource).queryForList("SELECT E.STATUS FROM F_BATCH_JOB_EXECUTION E JOIN F_BATCH_JOB_INSTANCE I"
				+ " ON E.JOB_INSTANCE_ID = I.JOB_INSTANCE_ID WHERE I.JOB_NAME = 'unpreparedJob' AND E.END_TIME IS NOT NULL", String.class).toString());
	}

	private static void write(File file, String text) throws Exception {
		// Files.write replaces an existing file, which the pre-processor test relies on.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A step that runs until it is stopped.
	 */
	public static class WaitingTasklet implements Tasklet {

		@Override
		public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
			// The sleep paces the loop, and CONTINUABLE makes the step call the tasklet again, so
			// only a stop ends it.
			Thread.sleep(50);
			return RepeatStatus.CONTINUABLE;
		}
	}

	/**
	 * A context pre-processor that cannot prepare the job's context.
	 */
	public static class FailingContextPreProcessor implements BatchContextPreProcessor {

		@Override
		public void contextPreProcess(String batchId, DataSource dataSource, WrapedJobParameters wrapJobParameters, BatchType batchType,
				BasicBatchControlParameters basicBatchControlParameters, JobExecution jobExecution) throws Exception {
			// The message names the batch id the pre-processor received.
			throw new IllegalStateException("no context for " + batchId);
		}
	}

	/**
	 * A step that registers a bean of a class that only the application's directory holds.
	 */
	public static class RegisteringTasklet implements Tasklet {

		@Override
		public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
			// Registers a bean named order of class app.Order, which exists only as the class
			// compiled into the app directory. The call therefore works only when the class loader
			// in use sees that directory.
			BatchContextUtil.registerBean(ApplicationContextTrace.getCurrentApplication().getLightweightApplicationContext(), "order", "app.Order");
			return RepeatStatus.FINISHED;
		}
	}
}
