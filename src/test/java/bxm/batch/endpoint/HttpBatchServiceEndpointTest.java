package bxm.batch.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import javax.servlet.ReadListener;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.jdbc.core.JdbcTemplate;

import bxm.batch.core.container.BatchApplicationContainer;
import bxm.batch.core.launch.support.JobRunnerUtils;
import bxm.container.ApplicationContainer;
import bxm.container.ApplicationContainerLoader;
import bxm.container.OnDemandCommandOption;
import bxm.container.OnDemandJobCommand;
import bxm.container.OnDemandStatus;
import bxm.request.OmmDeserializer;

/**
 * The endpoint as a servlet container runs it: the listener starts the framework instance from its config-location, the
 * servlet's init starts JMX management, and each request body is a serialized OnDemandJobCommand.
 */
public class HttpBatchServiceEndpointTest {

	private static final String URL = "jdbc:h2:mem:ondemand;MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema/bxm-batch-h2.sql'";

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

	private static final HttpBatchServiceEndpointContextListener listener = new HttpBatchServiceEndpointContextListener();

	private static final HttpBatchServiceEndpoint endpoint = new HttpBatchServiceEndpoint();

	private static ServletContext servletContext;

	private static JdbcTemplate jdbcTemplate;

	private static File logs;

	@BeforeClass
	public static void startEndpoint() throws Exception {
		File app = folder.newFolder("apps", "sample");
		for (String job : new String[] { "sampleJob.xml", "sampleDaemonJob.xml" }) {
			Files.copy(new File("example/apps/sample", job).toPath(), new File(app, job).toPath());
		}
		logs = new File(folder.getRoot(), "logs");
		final File config = folder.newFile("bxm-ondemand.xml");
		write(config, "<bxm-instance name='ondemand-test'><data-source url=\"" + URL + "\"/><logging-home>" + logs + "</logging-home>"
				+ "<worker-pool init-size='1' max-size='2' wait-timeout='1000'/><environment><loader application-home='" + app.getParent()
				+ "'/></environment></bxm-instance>");
		servletContext = proxy(ServletContext.class, (name, args) -> {
			if ("getInitParameter".equals(name)) {
				return "config-location".equals(args[0]) ? config.getPath() : null;
			} else if ("getAttribute".equals(name)) {
				return attributes.get(args[0]);
			} else if ("setAttribute".equals(name)) {
				attributes.put((String) args[0], args[1]);
			}
			return null;
		});
		listener.contextInitialized(new ServletContextEvent(servletContext));
		endpoint.init(proxy(ServletConfig.class, (name, args) -> "getServletContext".equals(name) ? servletContext : null));
		jdbcTemplate = new JdbcTemplate(container().getDataSoruce());
	}

	@AfterClass
	public static void stopEndpoint() throws Exception {
		listener.contextDestroyed(new ServletContextEvent(servletContext));
		BatchApplicationContainer.setApplicationContainer(null);
		System.clearProperty(ApplicationContainerLoader.CONTAINER_FOR_BATCH);
		System.clearProperty(ApplicationContainerLoader.CONTAINER_FOR_BATCH_ONLINE);
		try (Connection connection = DriverManager.getConnection(URL, "sa", "")) {
			connection.createStatement().execute("DROP ALL OBJECTS");
		}
	}

	@Test
	public void runsTheExampleJobAsynchronouslyAndLogsItToItsOwnFile() throws Exception {
		File input = folder.newFile("members.txt");
		write(input, "00001kim             1000\n00002lee            25000\n");
		File output = new File(folder.getRoot(), "members.out");

		assertEquals(OnDemandStatus.EXECUTING, call(command("sampleJob", "inputFile=" + input, "outputFile=" + output)));
		await(() -> statuses("sampleJob").equals("[COMPLETED]"));
		assertEquals("00001KIM       0000001100\n00002LEE       0000027500\n", read(output));
		// the worker thread's log lines go to logs/sampleJob/sampleJob_<instance>_<time>.log, up to the end banner
		File[] logFiles = new File(logs, "sampleJob").listFiles();
		assertEquals(1, logFiles.length);
		await(() -> read(logFiles[0]).contains("[Job]Batch Status  : COMPLETED"));
		assertTrue(read(logFiles[0]).contains("= Job Name           : sampleJob"));
	}

	@Test
	public void answersNoSuchJobForAnUnknownJobAndCompletedForTheBootProbe() throws Exception {
		assertEquals(OnDemandStatus.NO_SUCH_JOB, call(command("noSuchJob")));
		assertEquals(OnDemandStatus.COMPLETED, call(command(HttpBatchServiceEndpoint.DUMMY_BATCH_JOB)));
	}

	@Test(expected = InvalidClassException.class)
	public void refusesToDeserializeAClassOutsideTheCommandTypes() throws Exception {
		new OmmDeserializer(new ByteArrayInputStream(serialize(new Date())), OnDemandJobCommand.class.getClassLoader()).deserialize();
	}

	@Test
	public void jmxCommandsSuspendResumeAndStopARunningJob() throws Exception {
		File out = new File(folder.getRoot(), "daemon.out");
		String[] params = { "outFile=" + out, "loops=100000", "sleepMs=10" };
		assertEquals(OnDemandStatus.EXECUTING, call(command("sampleDaemonJob", params)));
		await(() -> out.exists() && lines(out) > 0);

		jmx("suspend", params);
		Thread.sleep(200);
		int suspended = lines(out);
		Thread.sleep(300);
		assertEquals(suspended, lines(out));
		assertEquals("Y", jdbcTemplate.queryForObject("SELECT SUSPEND_YN FROM F_BATCH_JOB_EXECUTION WHERE STATUS = 'STARTED'", String.class));

		jmx("resume", params);
		await(() -> lines(out) > suspended);

		jmx("stop", params);
		await(() -> statuses("sampleDaemonJob").equals("[STOPPED]"));
	}

	private static ApplicationContainer container() {
		return (ApplicationContainer) attributes.get("framework-instance");
	}

	@SuppressWarnings("unchecked")
	private static void jmx(String command, String[] params) throws Exception {
		JobRunnerUtils.commandMbeanRegistry(container(), container().getName(), container().getDomainId(),
				new Hashtable<String, String>((Map<String, String>) attributes.get("objectNameProps")), command, "sampleDaemonJob", params);
	}

	private static OnDemandJobCommand command(String jobName, String... params) {
		return new OnDemandJobCommand(jobName, params, new HashSet<OnDemandCommandOption>());
	}

	/**
	 * Sends the serialized body through HttpBatchServiceEndpoint.service and reads the status of the command it writes back.
	 */
	private static OnDemandStatus call(Object body) throws Exception {
		final ByteArrayInputStream in = new ByteArrayInputStream(serialize(body));
		final ByteArrayOutputStream response = new ByteArrayOutputStream();
		final ServletInputStream servletIn = new ServletInputStream() {
			public int read() {
				return in.read();
			}

			public boolean isFinished() {
				return in.available() == 0;
			}

			public boolean isReady() {
				return true;
			}

			public void setReadListener(ReadListener readListener) {
			}
		};
		final ServletOutputStream servletOut = new ServletOutputStream() {
			public void write(int b) {
				response.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener writeListener) {
			}
		};
		endpoint.service(proxy(HttpServletRequest.class, (name, args) -> "getInputStream".equals(name) ? servletIn : null),
				proxy(HttpServletResponse.class, (name, args) -> "getOutputStream".equals(name) ? servletOut : null));
		try (ObjectInputStream answer = new ObjectInputStream(new ByteArrayInputStream(response.toByteArray()))) {
			return ((OnDemandJobCommand) answer.readObject()).getResultStatus();
		}
	}

	private static byte[] serialize(Object object) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		return bytes.toByteArray();
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> "toString".equals(method.getName()) ? type.getSimpleName() : answer.apply(method.getName(), args));
	}

	private static String statuses(String jobName) {
		return jdbcTemplate.queryForList("SELECT E.STATUS FROM F_BATCH_JOB_EXECUTION E JOIN F_BATCH_JOB_INSTANCE I ON E.JOB_INSTANCE_ID = I.JOB_INSTANCE_ID"
				+ " WHERE I.JOB_NAME = ?", String.class, jobName).toString();
	}

	private static void await(Callable<Boolean> condition) throws Exception {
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
}
