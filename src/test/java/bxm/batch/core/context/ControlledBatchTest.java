/*
 * Runs jobs end to end against one in-memory H2 database shared by the whole class. Each test
 * writes the control rows it needs (job info, groups, runtime instances, excepted parameters) and
 * then calls run. run swaps in a SystemExiter that records the status, so main returns instead of
 * ending the JVM. A root-logger appender keeps every logged throwable, and assertLogged searches
 * their cause chains for the expected refusal. clear deletes only the listed control and registry
 * tables, so Spring Batch execution rows stay in place until dropDatabase.
 */
package bxm.batch.core.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.batch.core.launch.support.JvmSystemExiter;
import org.springframework.batch.core.launch.support.SystemExiter;
import org.springframework.batch.core.repository.JobInstanceAlreadyCompleteException;
import org.springframework.batch.item.ItemWriter;
import org.springframework.jdbc.core.JdbcTemplate;

import bxm.batch.core.context.util.BatchCommonUtil;
import bxm.batch.core.context.util.BatchLogUtil;
import bxm.batch.core.context.util.BatchScheduleUtils;
import bxm.batch.core.context.util.JobParametersUtil;
import bxm.batch.core.launch.support.CommandLineJobRunner;

/**
 * Jobs run by CommandLineJobRunner (main, with its exit code caught) with batch-extend on, TargetBatchPreProcessor and a context post-processor named
 * in the configuration.
 */
public class ControlledBatchTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, and INIT
	 * runs the schema script each time a connection opens.
	 */
	private static final String URL = "jdbc:h2:mem:control;MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema/bxm-batch-h2.sql'";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static JdbcConnectionPool dataSource;

	private static JdbcTemplate jdbc;

	/**
	 * The appender adds to this list from whatever thread logs, and assertLogged iterates it; a
	 * copy-on-write list lets both happen without locking.
	 */
	private final List<Throwable> logged = new CopyOnWriteArrayList<Throwable>();

	/**
	 * Keeps only events that carry a throwable; plain messages are dropped, so a refusal can only
	 * be matched if it was logged with its exception.
	 */
	private final AppenderSkeleton appender = new AppenderSkeleton() {
		@Override
		protected void append(LoggingEvent event) {
			if (event.getThrowableInformation() != null) {
				logged.add(event.getThrowableInformation().getThrowable());
			}
		}

		@Override
		public void close() {
		}

		@Override
		public boolean requiresLayout() {
			return false;
		}
	};

	/**
	 * The apps/sample folder, passed to the runner as its first argument with "sample" as the
	 * application name.
	 */
	private File app;

	@BeforeClass
	public static void createDatabase() {
		// Created once for the class; jdbc is static so the static AppLogWriter can query with it
		// from inside a running job.
		dataSource = JdbcConnectionPool.create(URL, "sa", "");
		jdbc = new JdbcTemplate(dataSource);
	}

	@AfterClass
	public static void dropDatabase() {
		// The named in-memory database outlives the class because of DB_CLOSE_DELAY=-1, so
		// dropping everything keeps its tables and rows from reaching a later class that opens the
		// same URL.
		jdbc.execute("DROP ALL OBJECTS");
		dataSource.dispose();
	}

	@Before
	public void application() throws Exception {
		File config = folder.newFile("bxm-batch-extend.xml");
		// The configuration turns batch-extend on and names the pre-processor and context
		// post-processor, with the same H2 URL as this test.
		write(config, "<bxm-instance name='control' domain='DEFAULT'><data-source url=\"" + URL + "\"/>"
				+ "<batch-context batch-extend='true'><batch-pre-processor>" + TargetBatchPreProcessor.class.getName() + "</batch-pre-processor>"
				+ "<batch-context-post-processor>" + SimpleBatchContextPostProcessor.class.getName() + "</batch-context-post-processor>"
				+ "</batch-context></bxm-instance>");
		// clear removes this property so the temporary configuration does not leak into other
		// tests.
		System.setProperty("config-location", config.toURI().toString());
		app = folder.newFolder("apps", "sample");
		// The path is relative, so the tests must run with the project root as the working
		// directory.
		Files.copy(new File("example/apps/sample/sampleJob.xml").toPath(), new File(app, "sampleJob.xml").toPath());
		// controlJob reads the seven values 1 to 7 and writes them through AppLogWriter, with
		// CommitIntervalCompletionPolicy deciding where chunks end; the chunk test expects chunks
		// of 3, 3 and 1 from the interval in the job's info row.
		write(new File(app, "controlJob.xml"), "<beans xmlns='http://www.springframework.org/schema/beans' xmlns:batch='http://www.springframework.org/schema/batch'"
				+ " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:schemaLocation='http://www.springframework.org/schema/beans"
				+ " http://www.springframework.org/schema/beans/spring-beans-3.2.xsd http://www.springframework.org/schema/batch"
				+ " http://www.springframework.org/schema/batch/spring-batch-2.1.xsd'><batch:job id='controlJob' job-repository='jobRepository'>"
				+ "<batch:step id='chunkStep'><batch:tasklet transaction-manager='transactionManager'>"
				+ "<batch:chunk reader='numbers' writer='appLogWriter' chunk-completion-policy='commitIntervalPolicy'/></batch:tasklet>"
				+ "<batch:listeners><batch:listener ref='stepListener'/></batch:listeners></batch:step></batch:job>"
				+ "<bean id='numbers' class='org.springframework.batch.item.support.ListItemReader'><constructor-arg><list>"
				+ "<value>1</value><value>2</value><value>3</value><value>4</value><value>5</value><value>6</value><value>7</value></list>"
				+ "</constructor-arg></bean><bean id='appLogWriter' class='" + AppLogWriter.class.getName() + "'/>"
				+ "<bean id='commitIntervalPolicy' class='bxm.batch.core.context.control.CommitIntervalCompletionPolicy'/>"
				+ "<bean id='stepListener' class='bxm.batch.core.step.BxmDefaultStepListener'/></beans>");
		// Added per test and removed in clear, so each test's logged list holds only its own runs.
		Logger.getRootLogger().addAppender(appender);
	}

	@After
	public void clear() throws Exception {
		Logger.getRootLogger().removeAppender(appender);
		// run installs a recording exiter on the runner's static slot, so the real JVM exiter is
		// put back here for any later caller.
		CommandLineJobRunner.presetSystemExiter(new JvmSystemExiter());
		System.clearProperty("config-location");
		// Set only by anExceptedParameterStaysOutOfTheJobIdentity; clearing it keeps other runs
		// using the normal job identity.
		System.clearProperty(JobParametersUtil.USE_EXCEPT_KEY);
		for (String table : Arrays.asList("BXM_JOB_INFO", "BXM_JOB_GRP", "BXM_JOB_GRP_REL", "BXM_JOB_APP_LOG", "BXM_SCHEDULE_MSG",
				"F_BATCH_JOB_PARAMS_EXCEPT", "F_BATCH_JOB_PARAMS_EXT", "BXM_RUNTIME_INSTANCE", "F_BATCH_JOB_REGISTRY")) {
			jdbc.update("DELETE FROM " + table);
		}
	}

	@Test
	public void theExampleJobRunsOnlyAsItsControlRowsAllow() throws Exception {
		File input = folder.newFile("members.txt");
		// A single input record for the example job's reader, so its first run can finish with
		// status 0.
		write(input, "00001kim             1000\n");
		String[] params = { "inputFile=" + input.getPath(), "outputFile=" + new File(folder.getRoot(), "members.out").getPath() };
		jobInfo("sampleJob", null);
		// The first run must pass every check with the row just inserted; each later change below
		// then makes exactly one check refuse.
		assertEquals(0, run("sampleJob", params));

		jdbc.update("UPDATE BXM_JOB_INFO SET USE_YN = 'N'");
		assertRefused(run("sampleJob", params), "batch parameter check is failed");

		// An end date in the past refuses the job just as USE_YN 'N' does, with the same reason
		// text.
		jdbc.update("UPDATE BXM_JOB_INFO SET USE_YN = 'Y', JOB_USE_END_DT = '20000101'");
		assertRefused(run("sampleJob", params), "batch parameter check is failed");

		// the group allows one running job in the system, and another instance on another host runs one of its jobs
		jdbc.update("UPDATE BXM_JOB_INFO SET JOB_USE_END_DT = '99991231'");
		jdbc.update("INSERT INTO BXM_JOB_GRP VALUES ('DEFAULT', 'GRP', 'group', 'Y', 'N', 0, 'Y', 1)");
		jdbc.update("INSERT INTO BXM_JOB_GRP_REL VALUES ('DEFAULT', 'GRP', 'sampleJob'), ('DEFAULT', 'GRP', 'otherJob')");
		// The JMX address points at port 1 on localhost, so this instance can only be seen through
		// its row and its registry entry.
		jdbc.update("INSERT INTO BXM_RUNTIME_INSTANCE VALUES ('DEFAULT', 'other-1', '1@otherhost', 'service:jmx:rmi:///jndi/rmi://127.0.0.1:1/jmxrmi', NULL)");
		jdbc.update("INSERT INTO F_BATCH_JOB_REGISTRY VALUES ('DEFAULT', 'otherJob', 'other-1')");
		assertRefused(run("sampleJob", params), "batch group check is failed");

		// so does one on this host once its JMX address answers, and the check leaves no JMX connection open
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		Registry registry = LocateRegistry.createRegistry(port);
		String url = "service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi";
		// A connector server on the platform MBean server at the URL written to the instance row,
		// so the group check can reach that instance over JMX.
		JMXConnectorServer jmx = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(url), null, ManagementFactory.getPlatformMBeanServer());
		jmx.start();
		try {
			// The pid keeps the "1@" prefix, so only the host name marks the instance as local;
			// the URL now answers.
			jdbc.update("UPDATE BXM_RUNTIME_INSTANCE SET BXM_INSTANCE_PID = ?, MNG_SVC_URL = ?", "1@" + BatchCommonUtil.getHostName(), url);
			assertRefused(run("sampleJob", params), "batch group check is failed");
			// No open connection ids after the refused run shows the group check closed any
			// connector it opened.
			assertEquals(0, jmx.getConnectionIds().length);
		} finally {
			// Stopping the server and unexporting the registry frees the port and RMI objects
			// before later tests.
			jmx.stop();
			UnicastRemoteObject.unexportObject(registry, true);
		}
	}

	@Test
	public void jobCodeWritesItsAppLogAndScheduleMessageInChunksOfTheRowsCommitInterval() throws Exception {
		// "chunkStep=3" maps the step name to a commit interval of 3, so the seven items go out as
		// 3, 3 and 1.
		jobInfo("controlJob", "chunkStep=3");
		// Removed again in finally so no later run in this JVM sees a schedule execution id.
		setEnv("SCHEDULE_EXEC_ID", "SCH-1");
		try {
			assertEquals(0, run("controlJob"));
		} finally {
			setEnv("SCHEDULE_EXEC_ID", null);
		}
		// The join requires each log row to name a real step execution of the same job execution;
		// LOG_SEQ gives write order.
		assertEquals(Arrays.asList("chunkStep:wrote 3", "chunkStep:wrote 3", "chunkStep:wrote 1"),
				jdbc.queryForList("SELECT L.STEP_NAME || ':' || L.APP_LOG_CTT FROM BXM_JOB_APP_LOG L JOIN F_BATCH_STEP_EXECUTION S"
						+ " ON L.STEP_EXECUTION_ID = S.STEP_EXECUTION_ID AND L.JOB_EXECUTION_ID = S.JOB_EXECUTION_ID ORDER BY L.LOG_SEQ", String.class));
		// queryForObject demands exactly one row, so the three putBatchMsg calls leave a single
		// message holding the last text, "wrote 1".
		assertEquals("wrote 1", jdbc.queryForObject("SELECT MSG_CTT FROM BXM_SCHEDULE_MSG WHERE SCHEDULE_EXEC_ID = 'SCH-1'", String.class));
		// while it ran, its instance recorded only that job (not sampleJob of the same application), which group limits count
		assertEquals(Collections.singletonList("controlJob"), AppLogWriter.registered);
	}

	@Test
	public void anExceptedParameterStaysOutOfTheJobIdentity() throws Exception {
		System.setProperty(JobParametersUtil.USE_EXCEPT_KEY, "true");
		// Excepted keys are matched with their type suffix, as in "sentAt(long)".
		jdbc.update("INSERT INTO F_BATCH_JOB_PARAMS_EXCEPT VALUES ('requestNo'), ('sentAt(long)')");
		jobInfo("controlJob", null);
		assertEquals(0, run("controlJob", "day=20240101", "requestNo=1", "sentAt(long)=5"));
		// Only day reaches F_BATCH_JOB_PARAMS, so the instance is identified by day alone.
		assertEquals(Collections.singletonList("day"), jdbc.queryForList("SELECT P.KEY_NAME FROM F_BATCH_JOB_PARAMS P JOIN F_BATCH_JOB_INSTANCE I"
				+ " ON P.JOB_INSTANCE_ID = I.JOB_INSTANCE_ID WHERE I.JOB_NAME = 'controlJob'", String.class));
		// The excepted values go to the EXT table instead: requestNo with string "1" and long 0,
		// sentAt with no string value and long 5.
		assertEquals(Arrays.asList("requestNo=1/0", "sentAt=/5"), jdbc.queryForList("SELECT KEY_NAME || '=' || STRING_VAL || '/' || LONG_VAL"
				+ " FROM F_BATCH_JOB_PARAMS_EXT ORDER BY KEY_NAME", String.class));

		// Same day with a different requestNo is the same instance, already complete, so the run
		// ends with status 1.
		assertEquals(1, run("controlJob", "day=20240101", "requestNo=2"));
		assertLogged(JobInstanceAlreadyCompleteException.class, "already exists and is complete");
	}

	/**
	 * commitCfgList is stored unchanged, in the form stepName=interval, or null for no interval;
	 * the other values must let the job pass its checks, as the first run of the first test relies
	 * on.
	 */
	private void jobInfo(String jobId, String commitCfgList) {
		jdbc.update("INSERT INTO BXM_JOB_INFO VALUES ('DEFAULT', ?, ?, 'G', 'sample', 'Y', 'DEFAULT', ?, 'N', '20000101', '99991231')", jobId, jobId,
				commitCfgList);
	}

	/**
	 * Clears the throwables of earlier runs so assertions see only this one; -1 is returned if
	 * main finishes without calling the exiter.
	 */
	private int run(String jobId, String... params) {
		logged.clear();
		final int[] exitCode = { -1 };
		CommandLineJobRunner.presetSystemExiter(new SystemExiter() {
			@Override
			public void exit(int status) {
				exitCode[0] = status;
			}
		});
		// Arguments are the application folder, the application name "sample", the job id, and
		// then each key=value parameter.
		List<String> args = new ArrayList<String>(Arrays.asList(app.getPath(), "sample", jobId));
		args.addAll(Arrays.asList(params));
		CommandLineJobRunner.main(args.toArray(new String[args.size()]));
		return exitCode[0];
	}

	/**
	 * A refusal means exit status 1 plus a logged RestrictedBatchJobIdException whose message
	 * contains the reason.
	 */
	private void assertRefused(int exitCode, String reason) {
		assertEquals(1, exitCode);
		assertLogged(RestrictedBatchJobIdException.class, reason);
	}

	/**
	 * Passes if any logged throwable, or any cause in its chain, is an instance of type and its
	 * message contains the text; otherwise it fails, listing everything logged.
	 */
	private void assertLogged(Class<? extends Throwable> type, String message) {
		for (Throwable th : logged) {
			for (Throwable cause = th; cause != null; cause = cause.getCause()) {
				if (type.isInstance(cause) && cause.getMessage().contains(message)) {
					return;
				}
			}
		}
		fail(type.getSimpleName() + " [" + message + "] not logged: " + logged);
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Sets a variable of this process's environment, as an outside scheduler sets SCHEDULE_EXEC_ID for the batch it starts.
	 */
	@SuppressWarnings("unchecked")
	private static void setEnv(String name, String value) throws Exception {
		Map<String, String> env = System.getenv();
		// Reflects into the field "m" of the map System.getenv returns and changes that backing
		// map, so later getenv reads in this JVM see the change; the map's class must have that
		// field, and recent JDKs need java.util opened to the tests.
		Field field = env.getClass().getDeclaredField("m");
		field.setAccessible(true);
		if (value == null) {
			((Map<String, String>) field.get(env)).remove(name);
		} else {
			((Map<String, String>) field.get(env)).put(name, value);
		}
	}

	/**
	 * Job code: logs each chunk it writes to the application log and to the schedule message.
	 */
	public static class AppLogWriter implements ItemWriter<Object> {

		/**
		 * Written on the job's thread during each write and read by the test after run returns, so
		 * it holds the registry as of the last chunk.
		 */
		static volatile List<String> registered;

		@Override
		public void write(List<? extends Object> items) throws Exception {
			// Read inside write, while the job is running, so the rows show what this instance
			// registered for the running job.
			registered = jdbc.queryForList("SELECT JOB_NAME FROM F_BATCH_JOB_REGISTRY", String.class);
			BatchLogUtil.addAppLog("wrote " + items.size());
			BatchScheduleUtils.putBatchMsg("wrote " + items.size());
		}
	}
}
