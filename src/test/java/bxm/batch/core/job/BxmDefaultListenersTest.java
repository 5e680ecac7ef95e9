/*
 * Runs a two-step job, s1 then s2, through CommandLineJobRunner.main. Each step uses BusyTasklet
 * with BxmDefaultStepListener, and BxmDefaultJobListener is on the job. Each step records the step
 * name BatchApplicationContext reports and burns at least 30 ms of its own thread's CPU. The test
 * then checks that each step execution row holds a CPU time of at least 30 and that the job row's
 * CPU time is at least their sum. stepNames is static so the tasklet beans, built by the runner's
 * context, and the test share it.
 */
package bxm.batch.core.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.launch.support.SystemExiter;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import bxm.batch.BatchApplicationContext;
import bxm.batch.core.launch.support.CommandLineJobRunner;

public class BxmDefaultListenersTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the database between the separate connections the runner and jdbc
	 * open; INIT runs the schema on each connection.
	 */
	private static final String URL = "jdbc:h2:mem:listeners;MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema/bxm-batch-h2.sql'";

	/** the step names that the running steps saw as their own */
	static final List<String> stepNames = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Spins on thread CPU time rather than sleeping, so the listeners see real CPU use; 30000000
	 * ns is 30 ms, and since start only grows, the loop ends after at least that much.
	 */
	public static class BusyTasklet implements Tasklet {
		public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {
			stepNames.add(BatchApplicationContext.getCurrentStepName());
			long start = ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();
			while (ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime() - start < 30000000L) {
				Math.sqrt(start++);
			}
			return RepeatStatus.FINISHED;
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A DriverManagerDataSource opens a new connection per call, which works only because the URL
	 * keeps the in-memory database alive between them.
	 */
	private final JdbcTemplate jdbc = new JdbcTemplate(new DriverManagerDataSource(URL, "sa", ""));

	@After
	public void tearDown() {
		// Dropping everything lets the next test's first connection rebuild the schema through
		// INIT.
		jdbc.execute("DROP ALL OBJECTS");
		System.clearProperty("config-location");
	}

	@Test
	public void listenersLeaveCpuTimesOnJobAndStepRows() throws Exception {
		File config = folder.newFile("bxm-batch.xml");
		write(config, "<bxm-instance name='test' domain='DEFAULT'><data-source url=\"" + URL + "\"/></bxm-instance>");
		System.setProperty("config-location", config.toURI().toString());
		File app = folder.newFolder("apps", "listened");
		// The fragment closes both the tasklet and the step, so each step's opening element is
		// written before it; both steps get their own step listener.
		String step = "<batch:tasklet ref='busy' transaction-manager='transactionManager'><batch:listeners>"
				+ "<batch:listener ref='stepListener'/></batch:listeners></batch:tasklet></batch:step>";
		write(new File(app, "listenedJob.xml"), "<beans xmlns='http://www.springframework.org/schema/beans' xmlns:batch='http://www.springframework.org/schema/batch'"
				+ " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:schemaLocation='http://www.springframework.org/schema/beans"
				+ " http://www.springframework.org/schema/beans/spring-beans-3.2.xsd http://www.springframework.org/schema/batch"
				+ " http://www.springframework.org/schema/batch/spring-batch-2.1.xsd'><batch:job id='listenedJob' job-repository='jobRepository'>"
				+ "<batch:step id='s1' next='s2'>" + step + "<batch:step id='s2'>" + step
				+ "<batch:listeners><batch:listener ref='jobListener'/></batch:listeners></batch:job>"
				+ "<bean id='busy' class='" + BusyTasklet.class.getName() + "'/>"
				+ "<bean id='stepListener' class='bxm.batch.core.step.BxmDefaultStepListener'/>"
				+ "<bean id='jobListener' class='bxm.batch.core.job.BxmDefaultJobListener'/></beans>");

		final int[] status = { -1 };
		// Records the exit status so main returns to the test instead of ending the JVM.
		CommandLineJobRunner.presetSystemExiter(new SystemExiter() {
			public void exit(int code) {
				status[0] = code;
			}
		});
		CommandLineJobRunner.main(new String[] { app.getPath(), "listened", "listenedJob" });
		assertEquals(0, status[0]);

		// Two names in run order show each step read its own name, not the previous step's.
		assertEquals(2, stepNames.size());
		assertEquals("s1", stepNames.get(0));
		assertEquals("s2", stepNames.get(1));
		List<Map<String, Object>> steps = jdbc.queryForList("SELECT STEP_NAME, CPU_USE_TIME FROM F_BATCH_STEP_EXECUTION ORDER BY STEP_EXECUTION_ID");
		assertEquals(2, steps.size());
		long stepCpu = 0;
		for (Map<String, Object> row : steps) {
			// Each step burned at least 30 ms of CPU, so a column holding milliseconds must be at
			// least 30.
			assertTrue(row + " has no CPU time", ((Number) row.get("CPU_USE_TIME")).longValue() >= 30);
			stepCpu += ((Number) row.get("CPU_USE_TIME")).longValue();
		}
		Number jobCpu = jdbc.queryForObject("SELECT CPU_USE_TIME FROM F_BATCH_JOB_EXECUTION", Number.class);
		// The job's time covers both steps, so with step rows of 31 and 33 the job row must be at
		// least 64.
		assertTrue("job CPU " + jobCpu + " < steps' " + stepCpu, jobCpu.longValue() >= stepCpu);
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
