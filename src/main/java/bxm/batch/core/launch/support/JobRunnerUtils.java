/*
 * Sends a management command to the JobRunner MBean of another process: it looks up the instance's
 * JMX address in BXM_RUNTIME_INSTANCE, connects on a separate thread waiting at most five seconds,
 * invokes runBatchCommand with the job identifier and parameters, and closes the connector.
 */
package bxm.batch.core.launch.support;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.springframework.jdbc.core.JdbcTemplate;

import bxm.container.ApplicationContainer;

/**
 * 다른 프로세스의 JobRunner 에 JMX 로 관리 명령을 보낸다.
 */
public abstract class JobRunnerUtils {

	private static final String SELECT_MNG_SVC_URL = "SELECT MNG_SVC_URL FROM BXM_RUNTIME_INSTANCE WHERE BXM_INSTANCE_ID = ?";

	private static final long CONNECT_TIMEOUT_MILLIS = 5000L;

	/**
	 * BXM_RUNTIME_INSTANCE 에서 인스턴스의 JMX 주소를 찾아, [jmxDomain]:type=JobRunner(+objectNameProps) MBean 에 명령을 보낸다.
	 * 연결 시간 초과는 TimeoutException 으로, 연결 실패는 원인(IOException)을 가진 ExecutionException 으로 나간다.
	 */
	public static void commandMbeanRegistry(ApplicationContainer container, String bxmInstanceId, String jmxDomain, Hashtable<String, String> objectNameProps,
			String command, String jobIdentifier, String[] params) throws Exception {
		// queryForObject throws when the instance has no row, so an unknown instance fails before
		// any connection.
		final JMXServiceURL url = new JMXServiceURL(new JdbcTemplate(container.getDataSoruce()).queryForObject(SELECT_MNG_SVC_URL, String.class, bxmInstanceId));
		ExecutorService executor = Executors.newSingleThreadExecutor();
		// Whichever side first flips this from true to false owns the connector: the caller if the
		// connection arrives in time, the worker thread otherwise.
		final AtomicBoolean waiting = new AtomicBoolean(true);
		JMXConnector connector;
		try {
			Future<JMXConnector> future = executor.submit(new Callable<JMXConnector>() {
				@Override
				public JMXConnector call() throws Exception {
					JMXConnector opened = JMXConnectorFactory.connect(url);
					// The caller has already timed out, so the connection opened too late is
					// closed here.
					if (!waiting.compareAndSet(true, false)) {
						opened.close();
					}
					return opened;
				}
			});
			try {
				// A connect failure arrives as ExecutionException wrapping its cause.
				connector = future.get(CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
			} catch (TimeoutException e) {
				// If the flag was already false, the worker won the race just before the timeout
				// and hands back an open connector, which is waited for and closed.
				if (!waiting.compareAndSet(true, false)) {
					future.get().close();
				}
				throw e;
			}
		} finally {
			// Interrupts a connect still in progress so the thread does not linger.
			executor.shutdownNow();
		}
		try {
			// Copied so the caller's table is unchanged; domain "bxm" with no properties names
			// bxm:type=JobRunner.
			Hashtable<String, String> properties = new Hashtable<String, String>(objectNameProps);
			if (!properties.containsKey("type")) {
				properties.put("type", "JobRunner");
			}
			// The job identifier goes first, then the params, as the String[] of
			// runBatchCommand(String, String...).
			List<String> args = new ArrayList<String>();
			args.add(jobIdentifier);
			if (params != null) {
				args.addAll(Arrays.asList(params));
			}
			connector.getMBeanServerConnection().invoke(new ObjectName(jmxDomain, properties), "runBatchCommand",
					new Object[] { command, args.toArray(new String[args.size()]) }, new String[] { String.class.getName(), String[].class.getName() });
		} finally {
			connector.close();
		}
	}
}
