/*
 * Adapts a FrameworkInstance to ApplicationContainer; names and worker pool settings come from its
 * BxmInstance configuration, and the constructor registers the container with the instance and the
 * loader. startManagement opens a JMX RMI connector on the loopback address the first time it is
 * called, records the instance row, and registers one JobRunnerCommand MBean for each runner.
 * stopManagement undoes all of this and also runs from a before-shutdown hook. Both methods are
 * synchronized, which guards the connector, the registry and the list of MBean names.
 */
package bxm.container;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.jdbc.core.JdbcTemplate;

import bxm.app.Application;
import bxm.common.instance.config.BatchContextType;
import bxm.common.instance.config.BxmInstance;
import bxm.common.util.StringUtils;
import bxm.container.support.JobRunnerCommand;
import bxm.instance.ApplicationNotFoundException;
import bxm.instance.FrameworkInstance;
import bxm.instance.support.BasePackageFilter;

/**
 * FrameworkInstance 를 컨테이너로 제공한다. JMX 관리(명령 MBean, RMI 커넥터)와 실행 인스턴스 등록(BXM_RUNTIME_INSTANCE)을 맡는다.
 */
public class FrameworkInstanceApplicationContainer implements ApplicationContainer {

	private static final Logger logger = LoggerFactory.getLogger(FrameworkInstanceApplicationContainer.class);

	private static final String INSERT_RUNTIME_INSTANCE = "INSERT INTO BXM_RUNTIME_INSTANCE (DOMAIN_ID, BXM_INSTANCE_ID, BXM_INSTANCE_PID, MNG_SVC_URL, ENV_PROPS) VALUES (?, ?, ?, ?, NULL)";

	private static final String DELETE_RUNTIME_INSTANCE = "DELETE FROM BXM_RUNTIME_INSTANCE WHERE DOMAIN_ID = ? AND BXM_INSTANCE_ID = ?";

	/**
	 * Each server socket it makes listens only on the loopback interface, with a backlog of 50;
	 * both the RMI registry and the connector use it.
	 */
	private static final RMIServerSocketFactory LOOPBACK_SOCKET_FACTORY = new RMIServerSocketFactory() {
		@Override
		public ServerSocket createServerSocket(int port) throws IOException {
			return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		}
	};

	private final FrameworkInstance instance;
	private final BxmInstance configuration;
	private final MessageSource messageSource = new StaticMessageSource();
	/**
	 * Names registered by startManagement; whether the list is empty decides if the runner key is
	 * added.
	 */
	private final List<ObjectName> mbeanNames = new ArrayList<ObjectName>();
	private Registry registry;
	private JMXConnectorServer connectorServer;
	/**
	 * Kept in a field so that stopManagement can unregister this same hook.
	 */
	private final Runnable stopManagementHook = new Runnable() {
		@Override
		public void run() {
			stopManagement();
		}
	};

	/**
	 * Registering here makes the container reachable through the instance and the loader as soon
	 * as it is constructed.
	 */
	public FrameworkInstanceApplicationContainer(FrameworkInstance instance) {
		this.instance = instance;
		this.configuration = instance.getConfiguration();
		instance.setApplicationContainer(this);
		ApplicationContainerLoader.register(this);
	}

	@Override
	public String getName() {
		return instance.getInstanceId();
	}

	@Override
	public String getNodeName() {
		return configuration.getNode();
	}

	@Override
	public String getContainerName() {
		return configuration.getContainer();
	}

	@Override
	public String getContextName() {
		return configuration.getName();
	}

	@Override
	public String getSystemMode() {
		return configuration.getSystemMode();
	}

	@Override
	public String getDomainId() {
		return configuration.getDomain();
	}

	@Override
	public DataSource getDataSoruce() {
		return instance.getDataSource();
	}

	@Override
	public MessageSource getMessageSource() {
		return messageSource;
	}

	@Override
	public BatchContextType getBatchContext() {
		return configuration.getBatchContext();
	}

	@Override
	public String getRequestHeaderClassName() {
		return configuration.getRequestHeader();
	}

	@Override
	public String getExclusiveLoggingHome() {
		return configuration.getLoggingHome();
	}

	@Override
	public int getInitWorkerPoolSize() {
		return configuration.getWorkerPool().getInitSize();
	}

	@Override
	public int getMaxWorkerPoolSize() {
		return configuration.getWorkerPool().getMaxSize();
	}

	@Override
	public long getWorkerWaitTimeout() {
		return configuration.getWorkerPool().getWaitTimeout();
	}

	@Override
	public String[] getDeployedApplicationNames() {
		return instance.getDeployedApplicationNames();
	}

	@Override
	public Application lookupApplication(String name) throws ApplicationNotFoundException {
		return instance.lookupApplication(name);
	}

	public FrameworkInstance getInstanceManager() {
		return instance;
	}

	/**
	 * 설정의 어플리케이션 홈 (독립 실행 모드에서 설정이 없으면 null)
	 */
	public File getApplicationHome() {
		// A blank or missing home gives null.
		String home = configuration.getEnvironment().getLoader().getApplicationHome();
		return StringUtils.hasText(home) ? new File(home) : null;
	}

	public void deployApplicationCandicates(File appRoot, File appLocation, Set<BasePackageFilter> basePackages, boolean withDependon) throws Exception {
		instance.deployApplicationCandicates(appRoot, appLocation, basePackages, withDependon);
	}

	public void deployApplicationCandicates(File appRoot, File appLocation) throws Exception {
		// Delegates with no package filter and withDependon set to false.
		instance.deployApplicationCandicates(appRoot, appLocation, null, false);
	}

	/**
	 * 처음 부를 때 127.0.0.1 에 JMX RMI 커넥터를 띄우고 인스턴스를 BXM_RUNTIME_INSTANCE 에 기록한다 (JVM 종료 전에 지운다).
	 * runner 마다 명령 MBean 을 등록한다: 처음 것은 [domain]:type=JobRunner, 다음 것부터는 runner=[클래스 이름]을 더한 이름.
	 */
	@Override
	public synchronized void startManagement(Map<String, String> infos, JobRunner runner) throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		if (connectorServer == null) {
			int port = configuration.getJmxPort();
			// Port 0 means any free port: a temporary loopback socket is opened to learn a free
			// number, then closed so the registry can bind to it.
			if (port == 0) {
				ServerSocket socket = LOOPBACK_SOCKET_FACTORY.createServerSocket(0);
				port = socket.getLocalPort();
				socket.close();
			}
			// An existing value is kept, so a hostname set explicitly wins over 127.0.0.1.
			if (System.getProperty("java.rmi.server.hostname") == null) {
				System.setProperty("java.rmi.server.hostname", "127.0.0.1");
			}
			registry = LocateRegistry.createRegistry(port, null, LOOPBACK_SOCKET_FACTORY);
			JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi");
			connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url,
					Collections.singletonMap(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, LOOPBACK_SOCKET_FACTORY), server);
			try {
				connectorServer.start();
				JdbcTemplate jdbcTemplate = new JdbcTemplate(getDataSoruce());
				// Deleting first replaces any row left behind for the same domain and instance id,
				// so the insert does not collide with it.
				jdbcTemplate.update(DELETE_RUNTIME_INSTANCE, getDomainId(), getName());
				// BXM_INSTANCE_PID receives the runtime MXBean name.
				jdbcTemplate.update(INSERT_RUNTIME_INSTANCE, getDomainId(), getName(), ManagementFactory.getRuntimeMXBean().getName(), url.toString());
			} catch (Exception e) {
				// A failure after the registry is created tears everything down again, so a later
				// call starts from scratch.
				stopManagement();
				throw e;
			}
			// The hook is registered only after a successful start.
			ApplicationContainerLoader.registerBeforeShutdownHook(stopManagementHook);
			logger.info("management of [{}] started at [{}].", getName(), url);
		}
		// The infos become ObjectName key properties next to type=JobRunner: infos {name=A} gives
		// [domain]:type=JobRunner,name=A for the first runner, and later runners also get
		// runner=[simple class name].
		Hashtable<String, String> properties = new Hashtable<String, String>(infos);
		properties.put("type", "JobRunner");
		if (!mbeanNames.isEmpty()) {
			properties.put("runner", runner.getClass().getSimpleName());
		}
		ObjectName name = new ObjectName(instance.getDomain(), properties);
		server.registerMBean(new JobRunnerCommand(runner), name);
		mbeanNames.add(name);
	}

	@Override
	public synchronized void stopManagement() {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// Each failure is logged and the loop goes on, so one bad name does not keep the others
		// registered.
		for (ObjectName name : mbeanNames) {
			try {
				server.unregisterMBean(name);
			} catch (Exception e) {
				logger.warn("unregister [{}] failed.", name, e);
			}
		}
		mbeanNames.clear();
		// With no connector running, removing the MBeans was all there was to do.
		if (connectorServer == null) {
			return;
		}
		ApplicationContainerLoader.unregisterBeforeShutdownHook(stopManagementHook);
		// Shutdown failures are logged, not thrown, and the fields below are still cleared so
		// startManagement can create a new connector.
		try {
			connectorServer.stop();
			UnicastRemoteObject.unexportObject(registry, true);
			new JdbcTemplate(getDataSoruce()).update(DELETE_RUNTIME_INSTANCE, getDomainId(), getName());
		} catch (Exception e) {
			logger.warn("stop management of [{}] failed.", getName(), e);
		}
		connectorServer = null;
		registry = null;
	}
}
