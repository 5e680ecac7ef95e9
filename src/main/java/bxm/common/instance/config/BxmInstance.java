/*
 * Root JAXB binding of the bxm-instance document. Attributes give the instance name, domain, node,
 * container, system mode and JMX port. Child elements give the data source, request header class,
 * logging home, worker pool, loader environment and batch context. Every field has a default or a
 * pre-built nested object, so a document that omits a part still yields non-null nested objects
 * and the listed defaults. FrameworkInstance reads the name, domain, data-source settings and the
 * loader's log-level.
 */
package bxm.common.instance.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * BXM 인스턴스 설정 파일(config/bxm-batch.xml)의 루트
 */
@XmlRootElement(name = "bxm-instance")
@XmlAccessorType(XmlAccessType.FIELD)
public class BxmInstance {

	/** 인스턴스 이름 */
	@XmlAttribute
	private String name = "bxm-batch";

	/**
	 * Attribute defaults apply whenever the attribute is missing; FrameworkInstance uses getDomain
	 * as the JMX domain.
	 */
	@XmlAttribute
	private String domain = "DEFAULT";

	@XmlAttribute
	private String node = "node1";

	@XmlAttribute
	private String container = "batch";

	@XmlAttribute(name = "system-mode")
	private String systemMode = "D";

	/** JMX RMI 포트 (0 이면 빈 포트) */
	@XmlAttribute(name = "jmx-port")
	private int jmxPort;

	/**
	 * Pre-built so getDataSource is non-null even without a data-source element, though its url
	 * then stays null.
	 */
	@XmlElement(name = "data-source")
	private DataSourceType dataSource = new DataSourceType();

	/**
	 * Kept as a class name string; nothing here loads the class.
	 */
	@XmlElement(name = "request-header")
	private String requestHeader = "bxm.request.ExtendedBxmSystemHeader";

	/**
	 * Null when the element is absent.
	 */
	@XmlElement(name = "logging-home")
	private String loggingHome;

	@XmlElement(name = "worker-pool")
	private WorkerPoolType workerPool = new WorkerPoolType();

	@XmlElement
	private Environment environment = new Environment();

	@XmlElement(name = "batch-context")
	private BatchContextType batchContext = new BatchContextType();

	public String getName() {
		return name;
	}

	public String getDomain() {
		return domain;
	}

	public String getNode() {
		return node;
	}

	public String getContainer() {
		return container;
	}

	public String getSystemMode() {
		return systemMode;
	}

	public int getJmxPort() {
		return jmxPort;
	}

	public DataSourceType getDataSource() {
		return dataSource;
	}

	public String getRequestHeader() {
		return requestHeader;
	}

	public String getLoggingHome() {
		return loggingHome;
	}

	public WorkerPoolType getWorkerPool() {
		return workerPool;
	}

	public Environment getEnvironment() {
		return environment;
	}

	public BatchContextType getBatchContext() {
		return batchContext;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class DataSourceType {

		@XmlAttribute
		private String url;

		@XmlAttribute
		private String username = "sa";

		@XmlAttribute
		private String password = "";

		public String getUrl() {
			return url;
		}

		public String getUsername() {
			return username;
		}

		public String getPassword() {
			return password;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class WorkerPoolType {

		/**
		 * Missing attributes leave 30 initial workers, 50 maximum and a 5000 ms wait.
		 */
		@XmlAttribute(name = "init-size")
		private int initSize = 30;

		@XmlAttribute(name = "max-size")
		private int maxSize = 50;

		@XmlAttribute(name = "wait-timeout")
		private long waitTimeout = 5000L;

		public int getInitSize() {
			return initSize;
		}

		public int getMaxSize() {
			return maxSize;
		}

		public long getWaitTimeout() {
			return waitTimeout;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Environment {

		@XmlElement
		private Loader loader = new Loader();

		public Loader getLoader() {
			return loader;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Loader {

		@XmlAttribute(name = "application-home")
		private String applicationHome;

		/**
		 * Only setters exist for autodeploy and mode, so code can change them after unmarshalling.
		 */
		@XmlAttribute
		private boolean autodeploy;

		@XmlAttribute
		private String mode;

		/**
		 * FrameworkInstance upper-cases this and maps it to ApplicationLogLevel, so "debug"
		 * becomes DEBUG; a name outside that enum makes deployment throw.
		 */
		@XmlAttribute(name = "log-level")
		private String logLevel;

		public String getApplicationHome() {
			return applicationHome;
		}

		public void setAutodeploy(boolean autodeploy) {
			this.autodeploy = autodeploy;
		}

		public void setMode(String mode) {
			this.mode = mode;
		}

		public String getLogLevel() {
			return logLevel;
		}
	}
}
