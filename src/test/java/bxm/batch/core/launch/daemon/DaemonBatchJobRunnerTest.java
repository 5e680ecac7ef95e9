/*
 * Uses a file-based H2 database opened with AUTO_SERVER, so the test and every child JVM read and
 * write the same tables. setUp seeds an INFO row and MON rows for nodes 1 and 2 for two daemon
 * jobs: the example and a renamed copy of it. Each child's output goes to <name>.log in the
 * temporary folder, where assertOutput reads it and exit waits for the process with a time limit.
 * Progress is followed through the MON columns and through the lines the job appends to its output
 * file, which the JMX part parses for step numbers and parameters.
 */
package bxm.batch.core.launch.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.jdbc.core.JdbcTemplate;

import bxm.batch.core.daemon.dao.DaemonBatchJob;
import bxm.batch.core.daemon.dao.StandAloneDaemonBatchJob;

/**
 * The example daemon job (example/apps/sample/sampleDaemonJob.xml) run as the README runs it: DaemonBatchJobRunner in child JVMs
 * with config/bxm-batch-daemon.xml, sharing one H2 file database, controlled with -stat, -stop, JMX and the MON row.
 */
public class DaemonBatchJobRunnerTest {

	private static final String JOB = "sampleDaemonJob";

	/**
	 * The second daemon job, defined by copying the example file and replacing every occurrence of
	 * the example job id.
	 */
	private static final String OTHER = "otherDaemonJob";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Every started child goes here so tearDown can kill any still running after a failure.
	 */
	private final List<Process> processes = new ArrayList<Process>();

	/**
	 * Maps each child to the name of its log file, used in timeout messages.
	 */
	private final Map<Process, String> names = new HashMap<Process, String>();

	private File work;

	private File app;

	private File out;

	private JdbcConnectionPool dataSource;

	private JdbcTemplate jdbc;

	/**
	 * Classpath resource passed to each child as config-location; a test may change it before
	 * starting children.
	 */
	private String config = "config/bxm-batch-daemon.xml";

	@After
	public void tearDown() {
		for (Process process : processes) {
			// Forcible destruction ends children that would otherwise keep the database file in
			// use after the test.
			process.destroyForcibly();
		}
		if (dataSource != null) {
			dataSource.dispose();
		}
	}

	@Test
	public void daemonRunsOnItsIntervalAndIsControlledFromOtherProcesses() throws Exception {
		setUp();
		Process daemon = start("1", "daemon");
		// Ten loops per run would not reach 20 lines; with loops=15, 20 lines and two executions
		// mean the daemon has started a second run.
		waitUntil(() -> count(mon("PROC_EXEC_CNT", "1")) >= 2 && lines().size() >= 20, 30000);

		// a second start is refused while -stat finds the running one
		Process second = start("1", "second");
		Process stat = start("1", "stat", "-stat");
		// The node 1 MON row holds the running daemon's pid, which -stat prints before an "@".
		String pid = mon("EXEC_PID", "1");
		assertEquals(1, exit(second, 30));
		assertOutput("second", "Batch is Already running.");
		assertEquals(0, exit(stat, 30));
		assertOutput("stat", " " + JOB + " ");
		assertOutput("stat", " " + pid + "@");

		// another daemon job of the same application runs beside it on node 1; -stat and -stop of it reach only its own daemon
		Process other = startJob(OTHER, "1", "other");
		waitUntil(() -> count(mon(OTHER, "PROC_EXEC_CNT", "1")) >= 1, 30000);
		Process otherStat = startJob(OTHER, "1", "otherStat", "-stat");
		assertEquals(0, exit(otherStat, 30));
		assertOutput("otherStat", " " + mon(OTHER, "EXEC_PID", "1") + "@");
		// The other job's -stat must not list the first daemon's pid.
		assertFalse(output("otherStat").contains(" " + pid + "@"));
		assertEquals(0, exit(startJob(OTHER, "1", "otherStop", "-stop"), 30));
		assertEquals(0, exit(other, 30));
		assertTrue(daemon.isAlive());

		// suspend, resume and stop over JMX reach the running job of the DaemonJobRunner
		String url = jdbc.queryForObject("SELECT MNG_SVC_URL FROM BXM_RUNTIME_INSTANCE WHERE BXM_INSTANCE_PID LIKE ?", String.class, pid + "@%");
		JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(url));
		try {
			MBeanServerConnection server = connector.getMBeanServerConnection();
			// Takes the first MBean matching the pattern; the test expects exactly the daemon's
			// runner.
			ObjectName runner = server.queryNames(new ObjectName("*:type=JobRunner,runner=DaemonJobRunner,*"), null).iterator().next();
			int before = lines().size();
			// Waits for a fresh line showing step 2 to 5 of 15, so the run is mid-way, with steps
			// left to hold back and to cut off.
			waitUntil(() -> lines().size() > before && step(last()) >= 2 && step(last()) <= 5, 10000);
			String[] args = args(last());
			command(server, runner, "suspend", args);
			// The pause lets a loop already past the suspend check write its line; after that no
			// line may appear for a second.
			Thread.sleep(300);
			int suspended = lines().size();
			Thread.sleep(1000);
			assertEquals(suspended, lines().size());
			command(server, runner, "resume", args);
			waitUntil(() -> lines().size() > suspended, 5000);
			command(server, runner, "stop", args);
			// args[0] is the job id, so args[1] is the _daemon_guid_ parameter that marks this
			// run's lines.
			String guid = args[1];
			// Waits until the last line shows another guid, meaning a later run began after the
			// stop.
			waitUntil(() -> !last().contains(guid), 10000);
			for (String line : lines()) {
				// No line of the stopped run reached 15/15, so the stop ended it before its last
				// loop.
				assertFalse(line, line.contains(" 15/15 ") && line.contains(guid));
			}
		} finally {
			connector.close();
		}

		// -stop from another process ends the daemon
		assertEquals(0, exit(start("1", "stop", "-stop"), 30));
		assertEquals(0, exit(daemon, 30));
		assertOutput("daemon", "Daemon Batch Down");
		// The daemon removed its runtime instance row as it went down.
		assertEquals(Integer.valueOf(0), jdbc.queryForObject("SELECT COUNT(*) FROM BXM_RUNTIME_INSTANCE WHERE BXM_INSTANCE_PID LIKE ?", Integer.class, pid + "@%"));
		// Started now and checked last: with nothing left running, -stat ends with status 1.
		Process statAfter = start("1", "statAfter", "-stat");

		// meanwhile on node 2: the monitor ends a daemon whose MON row says STOP, and a start without batch.node.no fails
		Process node2 = start("2", "node2");
		// Started without -Dbatch.node.no, so it must fail with the node message.
		Process noNode = start(null, "noNode");
		waitUntil(() -> count(mon("PROC_EXEC_CNT", "2")) >= 1, 30000);
		jdbc.update("UPDATE BXM_JOB_DAEMON_MON SET JOB_CTRL_CD = 'STOP' WHERE JOB_ID = ? AND EXEC_NODE_NO = '2'", JOB);
		assertEquals(0, exit(node2, 30));
		assertOutput("node2", "Daemon Batch Down");
		// a job whose INFO row is not in use is not scheduled: the daemon ends by itself
		jdbc.update("UPDATE BXM_JOB_DAEMON_INFO SET USE_YN = 'N' WHERE JOB_ID = ?", JOB);
		assertEquals(0, exit(start("2", "notInUse"), 30));
		// The daemon that ended because its INFO row was not in use left END_DONE on node 2's MON
		// row.
		assertEquals("END_DONE", mon("JOB_STATUS_CD", "2"));
		// a row whose schedule is bad ends the start with its message
		jdbc.update("UPDATE BXM_JOB_DAEMON_INFO SET USE_YN = 'Y', EXEC_INTERVAL_SEC = 0 WHERE JOB_ID = ?", JOB);
		assertEquals(1, exit(start("2", "badInterval"), 30));
		assertOutput("badInterval", "Interval Time is not invalid.");
		assertEquals(1, exit(noNode, 30));
		assertOutput("noNode", "Node No is null or empty.");
		assertEquals(1, exit(statAfter, 60));
	}

	/** with batch-extend off (config/bxm-batch.xml) the daemon's job is launched through DaemonBatchJobLauncher.run(Job, JobParameters) */
	@Test
	public void daemonRunsItsJobWithBatchExtendOff() throws Exception {
		setUp();
		config = "config/bxm-batch.xml";
		Process daemon = start("1", "extendOff");
		waitUntil(() -> count(mon("PROC_EXEC_CNT", "1")) >= 1, 30000);
		// "N" after the first execution shows the job ran without error through the launcher used
		// when batch-extend is off.
		assertEquals("N", mon("PREV_PROC_ERR_YN", "1"));
		jdbc.update("UPDATE BXM_JOB_DAEMON_MON SET JOB_CTRL_CD = 'STOP' WHERE JOB_ID = ? AND EXEC_NODE_NO = '1'", JOB);
		assertEquals(0, exit(daemon, 30));
	}

	/** the daemon's DAO: a load with flag 1 has nothing to update and returns; a MON row whose INFO row is gone is read as not in use */
	@Test
	public void standAloneDaemonBatchJobLoadsWithFlagOneAndFindsAMonRowWithoutInfo() throws Exception {
		setUp();
		// Without its INFO row, OTHER's MON rows are the only trace of it, which the DAO must read
		// as a job not in use.
		jdbc.update("DELETE FROM BXM_JOB_DAEMON_INFO WHERE JOB_ID = ?", OTHER);
		DaemonBatchJob dao = StandAloneDaemonBatchJob.getInstance(dataSource, OTHER);
		dao.loadNodeDaemonBatch(1);
		assertTrue(dao.connect());
		ResultSet notInUse = dao.getResultSetNodeDaemonBatch(2);
		try {
			assertTrue(notInUse.next());
			assertEquals(OTHER, notInUse.getString(1));
		} finally {
			// The result set is released through the DAO even when an assertion fails.
			dao.disConnect(notInUse);
		}
	}

	/**
	 * Each test calls this first; it creates the folders, job files, database and rows that every
	 * helper uses. The example file path is relative to the project root.
	 */
	private void setUp() throws Exception {
		work = folder.getRoot();
		app = folder.newFolder("apps", "sample");
		Files.copy(new File("example/apps/sample/sampleDaemonJob.xml").toPath(), new File(app, JOB + ".xml").toPath());
		Files.write(new File(app, OTHER + ".xml").toPath(), new String(Files.readAllBytes(new File(app, JOB + ".xml").toPath()), StandardCharsets.UTF_8)
				.replace(JOB, OTHER).getBytes(StandardCharsets.UTF_8));
		out = new File(work, JOB + ".txt");
		// AUTO_SERVER=TRUE lets the first process to open the file serve the others over TCP, so
		// the test and the children share the tables.
		dataSource = JdbcConnectionPool.create("jdbc:h2:" + new File(work, "data/bxm-batch").getAbsolutePath()
				+ ";MODE=Oracle;AUTO_SERVER=TRUE;INIT=RUNSCRIPT FROM 'classpath:schema/bxm-batch-h2.sql'", "sa", "");
		jdbc = new JdbcTemplate(dataSource);
		for (String job : Arrays.asList(JOB, OTHER)) {
			// Each job runs 15 loops of 100 in sleepMs, every 1 in EXEC_ARGS' interval field,
			// writing to <job>.txt in the work folder.
			jdbc.update("INSERT INTO BXM_JOB_DAEMON_INFO (DOMAIN_ID, JOB_ID, USE_YN, EXEC_ARGS, EXEC_INTERVAL_SEC, PARLL_EXEC_YN, ERR_STOP_YN)"
					+ " VALUES ('DEFAULT', ?, 'Y', ?, 1, 'N', 'N')", job, "outFile=" + new File(work, job + ".txt").getAbsolutePath() + " loops=15 sleepMs=100");
			for (String node : Arrays.asList("1", "2")) {
				// Each job has MON rows for nodes 1 and 2, starting with an execution count of 0.
				jdbc.update("INSERT INTO BXM_JOB_DAEMON_MON (DOMAIN_ID, JOB_ID, EXEC_NODE_NO, PROC_EXEC_CNT) VALUES ('DEFAULT', ?, ?, 0)", job, node);
			}
		}
	}

	private Process start(String node, String name, String... options) throws Exception {
		return startJob(JOB, node, name, options);
	}

	private Process startJob(String job, String node, String name, String... options) throws Exception {
		// The child uses this test JVM's java and class path; --add-opens opens the listed JDK
		// packages to code on the class path.
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-opens", "java.base/java.text=ALL-UNNAMED", "--add-opens", "java.desktop/java.awt.font=ALL-UNNAMED",
				"-Dconfig-location=classpath:" + config, "-Dbatch.monitor.schedule=200"));
		if (node != null) {
			command.add("-Dbatch.node.no=" + node);
		}
		command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), DaemonBatchJobRunner.class.getName(), app.getPath(), "sample", job));
		command.addAll(Arrays.asList(options));
		// The working directory is the temporary root; stderr is merged into stdout, which is
		// written to <name>.log.
		Process process = new ProcessBuilder(command).directory(work).redirectErrorStream(true).redirectOutput(new File(work, name + ".log")).start();
		processes.add(process);
		names.put(process, name);
		return process;
	}

	private int exit(Process process, int seconds) throws Exception {
		// Fails with the child's log if it has not ended within the limit; otherwise returns its
		// exit status.
		assertTrue(names.get(process) + " still running:\n" + output(names.get(process)), process.waitFor(seconds, TimeUnit.SECONDS));
		return process.exitValue();
	}

	private String output(String name) throws Exception {
		return new String(Files.readAllBytes(new File(work, name + ".log").toPath()), StandardCharsets.UTF_8);
	}

	private void assertOutput(String name, String text) throws Exception {
		String output = output(name);
		assertTrue(output, output.contains(text));
	}

	private String mon(String column, String node) {
		return mon(JOB, column, node);
	}

	private String mon(String job, String column, String node) {
		return jdbc.queryForObject("SELECT " + column + " FROM BXM_JOB_DAEMON_MON WHERE JOB_ID = ? AND EXEC_NODE_NO = ?", String.class, job, node);
	}

	private static int count(String value) {
		// A null column counts as 0 executions.
		return value == null ? 0 : Integer.parseInt(value);
	}

	private List<String> lines() throws Exception {
		// Empty until the job first creates its output file.
		return out.exists() ? Files.readAllLines(out.toPath(), StandardCharsets.UTF_8) : Collections.<String> emptyList();
	}

	private String last() throws Exception {
		// Callers must wait until at least one line exists; on an empty file get(-1) throws.
		List<String> lines = lines();
		return lines.get(lines.size() - 1);
	}

	/** "time job n/loops | k=v ..." -> n */
	private static int step(String line) {
		// Takes the number before the slash in the fourth space-separated word: if words[3] is
		// "7/15" it returns 7.
		String[] words = line.split(" ");
		return Integer.parseInt(words[3].substring(0, words[3].indexOf('/')));
	}

	/** the job id and the job parameters that a line shows (_daemon_guid_ first) */
	private static String[] args(String line) {
		// From a line ending in " | _daemon_guid_=g k=v" it returns {JOB, "_daemon_guid_=g",
		// "k=v"}.
		List<String> args = new ArrayList<String>(Collections.singletonList(JOB));
		args.addAll(Arrays.asList(line.substring(line.indexOf(" | ") + 3).split(" ")));
		return args.toArray(new String[args.size()]);
	}

	private static void command(MBeanServerConnection server, ObjectName runner, String command, String[] args) throws Exception {
		// Invokes runBatchCommand(String, String[]), naming both parameter types so JMX can pick
		// the operation.
		server.invoke(runner, "runBatchCommand", new Object[] { command, args }, new String[] { String.class.getName(), String[].class.getName() });
	}

	private static void waitUntil(Callable<Boolean> condition, long millis) throws Exception {
		// Checks the condition at least once, then every 100 ms, and fails with "timed out" once
		// the deadline has passed.
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}
}
