/*
 * Starts the on-demand batch endpoint and its context listener in an embedded Jetty on a loopback
 * port, backed by an in-memory H2 database in Oracle mode and a temporary application home holding
 * three job definitions. The tests then reach the same running instance in four ways: serialized
 * commands POSTed over HTTP, BatchUtils.startBatch as online code calls it, JMX commands, and an
 * OnDemandJobLauncher built by the test itself. The static fields are set once in startEndpoint
 * and shared by every test, and so is the database, so job statuses pile up across tests.
 * container(), jmx() and the jdbcTemplate need startEndpoint to have run, because they read the
 * servlet context the listener fills.
 */
package bxm.batch.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.jdbc.core.JdbcTemplate;

import bxm.app.Application;
import bxm.batch.core.container.BatchApplicationContainer;
import bxm.batch.core.context.util.BatchScheduleUtils;
import bxm.batch.core.launch.support.JobRunnerUtils;
import bxm.batch.core.launch.support.OnDemandJobLauncher;
import bxm.batch.util.BatchUtils;
import bxm.common.ContextTrace;
import bxm.common.ServiceStatus;
import bxm.common.util.SystemUtils;
import bxm.container.ApplicationContainer;
import bxm.container.ApplicationContainerLoader;
import bxm.container.ApplicationContextTrace;
import bxm.container.OnDemandCommandOption;
import bxm.container.OnDemandJobCommand;
import bxm.container.OnDemandStatus;
import bxm.container.ServiceTraceContextImpl;
import bxm.request.ContextHeader;

/**
 * The endpoint in an embedded Jetty as web.xml declares it: the listener starts the framework instance from its
 * config-location, the servlet (load-on-startup) starts JMX management, and each POST body is a serialized
 * OnDemandJobCommand. Online callers reach it through BatchUtils.startBatch and the URLs of BXM_ONDEMAND_URL.
 */
public class HttpBatchServiceEndpointTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the container's
	 * data source, the test's JdbcTemplate and the cleanup in stopEndpoint all see the same
	 * tables; H2 runs the INIT script each time a connection opens.
	 */
	private static final String DB = "jdbc:h2:mem:ondemand;MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema/bxm-batch-h2.sql'";

	/**
	 * Shared by all tests, so each test creates files under its own name; TemporaryFolder.newFile
	 * throws if the file already exists.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static Server server;

	private static ServletContext servletContext;

	private static String url;

	private static JdbcTemplate jdbcTemplate;

	/**
	 * The logging-home given to the instance; the first test looks for a per-job log directory
	 * under it.
	 */
	private static File logs;

	@BeforeClass
	public static void startEndpoint() throws Exception {
		// Creates apps/sample; its parent "apps" becomes application-home, and the tests look the
		// application up as "sample".
		File app = folder.newFolder("apps", "sample");
		for (String job : new String[] { "sampleJob.xml", "sampleDaemonJob.xml" }) {
			// The path is relative, so the tests must run from the directory that holds
			// example/apps/sample.
			Files.copy(new File("example/apps/sample", job).toPath(), new File(app, job).toPath());
		}
		// The bean class is given by the nested tasklet's binary name (with a $), which is why
		// ScheduleMsgTasklet is a public static class that Spring can instantiate.
		write(new File(app, "scheduledJob.xml"), "<beans xmlns='http://www.springframework.org/schema/beans' xmlns:batch='http://www.springframework.org/schema/batch'"
				+ " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:schemaLocation='http://www.springframework.org/schema/beans"
				+ " http://www.springframework.org/schema/beans/spring-beans-3.2.xsd http://www.springframework.org/schema/batch"
				+ " http://www.springframework.org/schema/batch/spring-batch-2.1.xsd'><batch:job id='scheduledJob' job-repository='jobRepository'><batch:step id='msgStep'>"
				+ "<batch:tasklet ref='msgTasklet' transaction-manager='transactionManager'/></batch:step></batch:job><bean id='msgTasklet' class='"
				+ ScheduleMsgTasklet.class.getName() + "'/></beans>");
		logs = new File(folder.getRoot(), "logs");
		File config = folder.newFile("bxm-ondemand.xml");
		// max-size='2' is the pool bound that the refused-requests test counts on.
		write(config, "<bxm-instance name='ondemand-test'><data-source url=\"" + DB + "\"/><logging-home>" + logs + "</logging-home>"
				+ "<worker-pool init-size='1' max-size='2' wait-timeout='1000'/><environment><loader application-home='" + app.getParent()
				+ "'/></environment></bxm-instance>");

		// Port 0 lets the OS pick a free port, which is read back from the connector once the
		// server has started.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		context.setResourceBase(folder.newFolder("webapp").getPath());
		// The listener reads config-location to start the instance from the file written above.
		context.setInitParameter("config-location", config.getPath());
		context.addEventListener(new HttpBatchServiceEndpointContextListener());
		// Init order 1 is load-on-startup, so the servlet starts JMX management when the server
		// starts rather than on its first request, before any test sends a JMX command.
		context.addServlet(HttpBatchServiceEndpoint.class, "/ondemand").setInitOrder(1);
		server.setHandler(context);
		server.start();
		// Kept because container() and jmx() read the attributes that the listener and the servlet
		// set on this context.
		servletContext = context.getServletContext();
		url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/ondemand";
		// This has to come after server.start(), because the container is only in the servlet
		// context once the listener has run; the method name is spelled as the container declares
		// it.
		jdbcTemplate = new JdbcTemplate(container().getDataSoruce());
	}

	@AfterClass
	public static void stopEndpoint() throws Exception {
		server.stop();
		// Clears the static container and the system properties so that a later test class in the
		// same JVM does not pick up this instance.
		BatchApplicationContainer.setApplicationContainer(null);
		System.clearProperty(ApplicationContainerLoader.CONTAINER_FOR_BATCH);
		System.clearProperty(ApplicationContainerLoader.CONTAINER_FOR_BATCH_ONLINE);
		// Opening this connection runs INIT once more; DROP ALL OBJECTS then empties the database
		// that DB_CLOSE_DELAY=-1 would otherwise keep for the rest of the JVM.
		try (Connection connection = DriverManager.getConnection(DB, "sa", "")) {
			connection.createStatement().execute("DROP ALL OBJECTS");
		}
	}

	/**
	 * Expected output per line: the name in upper case and the amount raised by a tenth, for
	 * example 1000 becomes 0000001100 and 25000 becomes 0000027500.
	 */
	@Test
	public void onlineCallerPassesOverADeadEndpointAndTheJobRunsOnceLoggingToItsOwnFile() throws Exception {
		File input = folder.newFile("members.txt");
		write(input, "00001kim             1000\n00002lee            25000\n");
		File output = new File(folder.getRoot(), "members.out");
		// The first URL stands for a dead endpoint, so the caller must move on to the live one in
		// URL_SEQ order.
		urls("http://127.0.0.1:1/ondemand", url);

		startBatch("sampleJob", "inputFile=" + input, "outputFile=" + output);
		// Equality with exactly "[COMPLETED]" proves there is one execution, so moving past the
		// dead URL did not launch the job twice; no other test runs sampleJob.
		await(() -> statuses("sampleJob").equals("[COMPLETED]"));
		assertEquals("00001KIM       0000001100\n00002LEE       0000027500\n", read(output));
		// the worker thread's log lines go to logs/sampleJob/sampleJob_<instance>_<time>.log, up to the end banner
		File[] logFiles = new File(logs, "sampleJob").listFiles();
		// One log file for the job directory.
		assertEquals(1, logFiles.length);
		// Awaited because the end banner can reach the log after the execution row already reads
		// COMPLETED.
		await(() -> read(logFiles[0]).contains("[Job]Batch Status  : COMPLETED"));
		assertTrue(read(logFiles[0]).contains("= Job Name           : sampleJob"));
	}

	/**
	 * The boot probe is DUMMY_BATCH_JOB, which the endpoint must answer with COMPLETED even though
	 * no such job is deployed.
	 */
	@Test
	public void unknownJobIsNoSuchJobAndFailsTheCallerWhileTheBootProbeCompletes() throws Exception {
		assertEquals(OnDemandStatus.NO_SUCH_JOB, post(command("noSuchJob")));
		assertEquals(OnDemandStatus.COMPLETED, post(command(HttpBatchServiceEndpoint.DUMMY_BATCH_JOB)));
		// Only the live URL is listed, so the failure comes from the endpoint's NO_SUCH_JOB answer
		// and not from an unreachable address.
		urls(url);
		try {
			startBatch("noSuchJob");
			fail();
		} catch (RuntimeException e) {
			assertEquals("could not execute ondemand batch", e.getMessage());
		}
	}

	/**
	 * Date is Serializable but is not a command type; the endpoint still answers with a command,
	 * whose status is FAILED and whose text names the refused class.
	 */
	@Test
	public void refusesToDeserializeAClassOutsideTheCommandTypes() throws Exception {
		OnDemandStatus status = post(new Date());
		assertEquals(OnDemandStatus.FAILED, status);
		assertTrue(status.toString(), status.toString().contains("java.util.Date"));
	}

	@Test
	public void jmxCommandsSuspendResumeAndStopARunningJob() throws Exception {
		File out = new File(folder.getRoot(), "daemon.out");
		// 100000 loops at 10 ms each keep the job running long enough to be suspended, resumed and
		// stopped; the same parameters go to every JMX command.
		String[] params = { "outFile=" + out, "loops=100000", "sleepMs=10" };
		assertEquals(OnDemandStatus.EXECUTING, post(command("sampleDaemonJob", params)));
		// out.exists() is checked first because lines() throws on a missing file, and an exception
		// from the condition ends await at once instead of retrying.
		await(() -> out.exists() && lines(out) > 0);

		jmx("suspend", params);
		// queryForObject needs exactly one STARTED execution and throws on zero or several rows.
		assertEquals("Y", jdbcTemplate.queryForObject("SELECT SUSPEND_YN FROM F_BATCH_JOB_EXECUTION WHERE STATUS = 'STARTED'", String.class));
		Thread.sleep(100); // the step in flight ends its call
		int suspended = lines(out);
		// After the in-flight step call has ended, 200 ms with no new lines shows the job is held.
		Thread.sleep(200);
		assertEquals(suspended, lines(out));

		jmx("resume", params);
		await(() -> lines(out) > suspended);

		jmx("stop", params);
		// contains, not equals, because statuses() lists every execution of sampleDaemonJob in the
		// shared database.
		await(() -> statuses("sampleDaemonJob").contains("STOPPED")); // another test may have run it before
	}

	/**
	 * With max-size 2, this checks that refused commands take no worker: a new launch is still
	 * accepted after three refusals.
	 */
	@Test
	public void refusedRequestsLeaveThePoolOfTwoWorkersAsItWas() throws Exception {
		File out = new File(folder.getRoot(), "refused.out");
		String[] params = { "outFile=" + out, "loops=1" };
		assertEquals(OnDemandStatus.EXECUTING, post(command("sampleDaemonJob", params)));
		for (int i = 0; i < 3; i++) {
			// Each repeat uses the same job parameters as the execution just accepted, and each is
			// answered FAILED.
			assertEquals(OnDemandStatus.FAILED, post(command("sampleDaemonJob", params)));
		}
		// loops=2 makes the parameters different, so the endpoint accepts it.
		assertEquals(OnDemandStatus.EXECUTING, post(command("sampleDaemonJob", "outFile=" + out, "loops=2")));
		// Both runs append to the same file: 1 line from the first run plus 2 from the second
		// gives 3.
		await(() -> out.exists() && lines(out) == 3);
	}

	/**
	 * A sync command is answered only after the job ends, so COMPLETED here is the job's own
	 * result rather than EXECUTING.
	 */
	@Test
	public void aSyncCommandAnswersWithTheJobsExitCodeAndItsScheduleIdReachesTheJob() throws Exception {
		OnDemandJobCommand command = command("scheduledJob", "run=1");
		command.setSync(true);
		command.setScheduleId("SCH-23");
		assertEquals(OnDemandStatus.COMPLETED, post(command));
		// The row is keyed by the command's schedule id, and "done" is what ScheduleMsgTasklet
		// stores while the job runs.
		assertEquals("done", jdbcTemplate.queryForObject("SELECT MSG_CTT FROM BXM_SCHEDULE_MSG WHERE SCHEDULE_EXEC_ID = 'SCH-23'", String.class));
	}

	@Test
	public void theLauncherRunsAJobForItsCallerAndASyncLaunchFailingBeforeTheJobEndsFailed() throws Exception {
		Application app = container().lookupApplication("sample");
		Job job = (Job) app.getLightweightApplicationContext().getBean("sampleDaemonJob");
		final OnDemandJobLauncher launcher = new OnDemandJobLauncher();
		launcher.setJobRepository((JobRepository) app.getLightweightApplicationContext().getBean("jobRepository"));
		// An initial pool of 0 and a maximum of 2 are set before afterPropertiesSet, which must
		// follow the setters.
		launcher.setInitWorkerPoolSize(0);
		launcher.setMaxWorkerPoolSize(2);
		launcher.afterPropertiesSet();
		String out = new File(folder.getRoot(), "launcher.out").getPath();

		// the JobLauncher method runs it in the batch's container and the caller's application
		ApplicationContextTrace.setCurrentApplication(app);
		// run(job, params) uses the current application that the preceding line sets on this
		// thread; the finally block removes it so it does not leak into later tests on the same
		// thread.
		try {
			JobExecution execution = launcher.run(job, new JobParametersBuilder().addString("outFile", out).toJobParameters());
			// Awaited because the execution may still be running when run returns.
			await(() -> "COMPLETED".equals(status(execution)));
		} finally {
			ApplicationContextTrace.removeCurrentApplication();
		}

		// the configured request header class does not load
		ApplicationContainer noHeader = (ApplicationContainer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ApplicationContainer.class },
				(proxy, method, args) -> "getRequestHeaderClassName".equals(method.getName()) ? "no.such.Header" : method.invoke(container(), args));
		// The proxy passes every call through to the real container except
		// getRequestHeaderClassName, which names a class that does not exist; run=2 makes a new
		// job instance, so this launch is not a repeat of the first.
		FutureTask<JobExecution> launch = new FutureTask<JobExecution>(() -> launcher.run(noHeader, app, job,
				new JobParametersBuilder().addString("outFile", out).addLong("run", 2L).toJobParameters(), true, null));
		// A daemon thread cannot keep the JVM alive if the launch hangs, and get(20 s) puts a
		// bound on the wait.
		Thread caller = new Thread(launch);
		caller.setDaemon(true);
		caller.start();
		assertEquals("FAILED", status(launch.get(20, TimeUnit.SECONDS)));
	}

	private static ApplicationContainer container() {
		// The instance the listener stored under this attribute when the server started.
		return (ApplicationContainer) servletContext.getAttribute("framework-instance");
	}

	@SuppressWarnings("unchecked")
	private static void jmx(String command, String[] params) throws Exception {
		// The objectNameProps attribute is copied into a new Hashtable, the map type JMX
		// ObjectName takes, so the context attribute itself is not changed.
		JobRunnerUtils.commandMbeanRegistry(container(), container().getName(), container().getDomainId(),
				new Hashtable<String, String>((Map<String, String>) servletContext.getAttribute("objectNameProps")), command, "sampleDaemonJob", params);
	}

	private static void urls(String... svcUrls) {
		// Replaces the whole URL list; URL_SEQ counts from 1 in the order the arguments are given.
		jdbcTemplate.update("DELETE FROM BXM_ONDEMAND_URL");
		for (int seq = 0; seq < svcUrls.length; seq++) {
			jdbcTemplate.update("INSERT INTO BXM_ONDEMAND_URL (URL_SEQ, SVC_URL) VALUES (?, ?)", seq + 1, svcUrls[seq]);
		}
	}

	/** BatchUtils.startBatch as online code calls it (see OnDemandClient): current application, trace context with header. */
	private static void startBatch(String jobId, String... params) throws Exception {
		ApplicationContainer c = container();
		ApplicationContextTrace.setCurrentApplication(c.lookupApplication("sample"));
		ServiceTraceContextImpl context = new ServiceTraceContextImpl(SystemUtils.generateGUID(), "sample", "OnDemandClient", "main", null,
				"online", "localhost", ServiceStatus.STARTED, System.currentTimeMillis(), -1L, -1L, c.getNodeName(), c.getContainerName(),
				c.getContextName(), c.getSystemMode());
		// The configured header class is created reflectively and needs a public no-argument
		// constructor; this fails if the class does not load.
		context.setContextHeader((ContextHeader) Class.forName(c.getRequestHeaderClassName()).newInstance());
		ContextTrace.setLocalContext(context);
		try {
			// The finally block removes both thread-locals even when startBatch throws, as it does
			// for noSuchJob.
			BatchUtils.startBatch(jobId, params, null);
		} finally {
			ContextTrace.removeLocalContext();
			ApplicationContextTrace.removeCurrentApplication();
		}
	}

	private static OnDemandJobCommand command(String jobName, String... params) {
		// No command options.
		return new OnDemandJobCommand(jobName, params, new HashSet<OnDemandCommandOption>());
	}

	/** POSTs the serialized body and reads the status of the command the endpoint writes back. */
	private static OnDemandStatus post(Object body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// setDoOutput(true) makes HttpURLConnection send a POST with the body.
		connection.setDoOutput(true);
		// The object stream is closed before the response is read, so the whole serialized body
		// has been sent.
		try (ObjectOutputStream out = new ObjectOutputStream(connection.getOutputStream())) {
			out.writeObject(body);
		}
		try (ObjectInputStream in = new ObjectInputStream(connection.getInputStream())) {
			return ((OnDemandJobCommand) in.readObject()).getResultStatus();
		}
	}

	private static String status(JobExecution execution) {
		// One execution's status, looked up by its id.
		return jdbcTemplate.queryForObject("SELECT STATUS FROM F_BATCH_JOB_EXECUTION WHERE JOB_EXECUTION_ID = ?", String.class, execution.getId());
	}

	private static String statuses(String jobName) {
		// Every execution of the job as a list string, e.g. "[COMPLETED]" or "[COMPLETED,
		// STOPPED]".
		return jdbcTemplate.queryForList("SELECT E.STATUS FROM F_BATCH_JOB_EXECUTION E JOIN F_BATCH_JOB_INSTANCE I ON E.JOB_INSTANCE_ID = I.JOB_INSTANCE_ID"
				+ " WHERE I.JOB_NAME = ?", String.class, jobName).toString();
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// The condition is checked first and then again every 50 ms; the assertion fails once 20 s
		// have passed without it holding.
		for (long end = System.currentTimeMillis() + 20000L; !condition.call(); Thread.sleep(50L)) {
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
		}
	}

	private static int lines(File file) throws Exception {
		return Files.readAllLines(file.toPath()).size();
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A step that leaves a message for the scheduler that started its job.
	 */
	public static class ScheduleMsgTasklet implements Tasklet {

		@Override
		public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {
			// Read back from BXM_SCHEDULE_MSG by the sync-command test under the schedule id of
			// the command.
			BatchScheduleUtils.putBatchMsg("done");
			return RepeatStatus.FINISHED;
		}
	}
}
