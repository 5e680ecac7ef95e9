/*
 * Holds one instance's configuration, an H2 connection pool built from its data-source settings,
 * and the applications deployed into it, keyed by name. Deploying builds a URLClassLoader over the
 * application's location and lib entries. It also builds a Spring context that gets the shared
 * pool as the dataSource bean, the framework bean file, every XML under the location whose root
 * element is beans, and optional scanned components. The context is refreshed under that loader
 * and only then registered. lookupApplication and getDeployedApplicationNames read the registry;
 * close shuts every context and then disposes the pool, so the instance should not be used
 * afterwards.
 */
package bxm.instance;

import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.sql.DataSource;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.h2.jdbcx.JdbcConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;

import bxm.app.Application;
import bxm.app.LightweightApplicationContext;
import bxm.batch.core.launch.support.ApplicationContainerAware;
import bxm.common.instance.config.BxmInstance;
import bxm.common.logging.ApplicationLogLevel;
import bxm.common.util.StringUtils;
import bxm.container.ApplicationContainer;
import bxm.context.SpringLightweightApplicationContext;
import bxm.instance.support.BasePackageFilter;

/**
 * BXM 인스턴스 실행환경: 설정, DataSource, 배포된 어플리케이션.
 * 어플리케이션은 디렉토리 또는 .par(jar) 하나이며, 그 안의 Spring Bean XML(Job 설정)과 클래스를 자신의 ClassLoader로 읽는다.
 */
public class FrameworkInstance {

	private static final Logger logger = LoggerFactory.getLogger(FrameworkInstance.class);

	/** 모든 어플리케이션 컨텍스트가 먼저 읽는 프레임워크 Bean 정의 */
	public static final String FRAMEWORK_BEANS_LOCATION = "classpath:config/bxm-batch-application.xml";

	/**
	 * Stripped from .par file names to form the application name.
	 */
	private static final String PAR_SUFFIX = ".par";

	private final BxmInstance configuration;
	private final String instanceId;
	private final JdbcConnectionPool dataSource;
	/**
	 * Concurrent map, so other threads see completed deployments; an entry is added only after its
	 * context has refreshed.
	 */
	private final Map<String, DeployedApplication> applications = new ConcurrentHashMap<String, DeployedApplication>();
	/**
	 * Null until setApplicationContainer runs; the bean post-processor reads it as each bean is
	 * created.
	 */
	private ApplicationContainer applicationContainer;
	private boolean standalone;

	public FrameworkInstance(BxmInstance configuration) {
		this.configuration = configuration;
		String pid = ManagementFactory.getRuntimeMXBean().getName();
		// Uses the part of the runtime name before '@', so name bxm-batch with runtime name
		// 4321@host gives bxm-batch-4321; a runtime name without '@' makes indexOf return -1 and
		// substring throw.
		this.instanceId = configuration.getName() + "-" + pid.substring(0, pid.indexOf('@'));
		this.dataSource = JdbcConnectionPool.create(configuration.getDataSource().getUrl(), configuration.getDataSource().getUsername(),
				configuration.getDataSource().getPassword());
		// One pool of at most 32 connections is shared by every deployed application.
		this.dataSource.setMaxConnections(32);
	}

	public BxmInstance getConfiguration() {
		return configuration;
	}

	/**
	 * 프로세스마다 다른 인스턴스 ID (이름-pid)
	 */
	public String getInstanceId() {
		return instanceId;
	}

	/**
	 * JMX 도메인
	 */
	public String getDomain() {
		return configuration.getDomain();
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setApplicationContainer(ApplicationContainer applicationContainer) {
		this.applicationContainer = applicationContainer;
	}

	public void setStandalone(boolean standalone) {
		this.standalone = standalone;
	}

	/**
	 * appHome 아래의 모든 어플리케이션(디렉토리, .par)을 배포한다.
	 */
	public void deployApplicationCandicates(File appHome) throws Exception {
		// listFiles returns null for a path that is not a readable directory, and that case is
		// reported here instead of failing in the loop.
		File[] candidates = appHome.listFiles();
		if (candidates == null) {
			throw new IllegalArgumentException("application home [" + appHome + "] is not a directory.");
		}
		for (File candidate : candidates) {
			// Plain files other than .par are ignored; each candidate is deployed with no base
			// packages, so no component scanning happens.
			if (candidate.isDirectory() || candidate.getName().endsWith(PAR_SUFFIX)) {
				deployApplicationCandicates(appHome, candidate, null, false);
			}
		}
	}

	/**
	 * 어플리케이션 하나를 배포한다. basePackages 가 있으면 그 패키지의 컴포넌트도 등록한다.
	 */
	public void deployApplicationCandicates(File appRoot, File appLocation, Set<BasePackageFilter> basePackages, boolean withDependon) throws Exception {
		String name = appLocation.getName();
		// orders.par becomes orders, so a directory named orders and orders.par map to the same
		// name, and whichever comes second is skipped.
		if (name.endsWith(PAR_SUFFIX)) {
			name = name.substring(0, name.length() - PAR_SUFFIX.length());
		}
		// A name already deployed is skipped without error, so a changed application is not picked
		// up until close clears the registry.
		if (applications.containsKey(name)) {
			return;
		}
		logger.info("deploy application [{}] from [{}] (root [{}], dependon [{}]).", new Object[] { name, appLocation, appRoot, withDependon });

		List<URL> urls = new ArrayList<URL>();
		urls.add(appLocation.toURI().toURL());
		// Only a directory can hold a lib folder; for a .par file listFiles returns null and the
		// archive alone forms the class path.
		File[] libs = new File(appLocation, "lib").listFiles();
		if (libs != null) {
			for (File lib : libs) {
				urls.add(lib.toURI().toURL());
			}
		}
		// The parent is the caller's context class loader, so framework classes come from there
		// while each application's own classes stay in its loader.
		ClassLoader classLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]), Thread.currentThread().getContextClassLoader());
		SpringLightweightApplicationContext context = new SpringLightweightApplicationContext(classLoader);
		DefaultListableBeanFactory beanFactory = context.getDefaultListableBeanFactory();
		// Registered as a ready singleton so bean files can refer to dataSource by name; every
		// application receives this same pool.
		beanFactory.registerSingleton("dataSource", dataSource);
		beanFactory.addBeanPostProcessor(new BeanPostProcessor() {
			@Override
			public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
				// Reads the container field when each bean is created during refresh, so beans get
				// nothing if setApplicationContainer was not called before deployment.
				if (bean instanceof ApplicationContainerAware && applicationContainer != null) {
					((ApplicationContainerAware) bean).setApplicationContainer(applicationContainer);
				}
				return bean;
			}

			@Override
			public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
				return bean;
			}
		});
		XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(context);
		reader.setBeanClassLoader(classLoader);
		// With the context as resource loader, classpath: locations resolve through the
		// application's loader, whose parent supplies the framework bean file.
		reader.setResourceLoader(context);
		// Framework definitions load first, so an application file that defines a bean with the
		// same name replaces it under Spring's default overriding rule.
		reader.loadBeanDefinitions(FRAMEWORK_BEANS_LOCATION);
		for (Resource resource : findBeanDefinitions(appLocation)) {
			logger.debug("load job configuration [{}].", resource);
			reader.loadBeanDefinitions(resource);
		}
		if (basePackages != null) {
			// Default component filters are on only when the set is empty, and then the loop scans
			// nothing. With entries, only classes that match an include pattern and no exclude
			// pattern are registered. Filters accumulate on the one scanner, so an earlier entry's
			// patterns also apply when a later package is scanned.
			ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(context, basePackages.isEmpty());
			scanner.setResourceLoader(context);
			for (BasePackageFilter basePackage : basePackages) {
				for (String pattern : basePackage.getIncludeClassNamePatterns()) {
					scanner.addIncludeFilter(BasePackageFilter.classNameFilter(pattern));
				}
				for (String pattern : basePackage.getExcludeClassNamePatterns()) {
					scanner.addExcludeFilter(BasePackageFilter.classNameFilter(pattern));
				}
				scanner.scan(basePackage.getBasePackage());
			}
		}
		// Code run during refresh that loads classes through the thread's context class loader
		// sees the application's classes; the finally block restores the caller's loader even when
		// refresh throws.
		ClassLoader current = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(classLoader);
		try {
			context.refresh();
		} finally {
			Thread.currentThread().setContextClassLoader(current);
		}
		String logLevel = configuration.getEnvironment().getLoader().getLogLevel();
		// One instance-wide log-level applies to every application. A blank value gives null and
		// "info" maps to INFO. A name outside ApplicationLogLevel throws here after the context
		// has already refreshed, which leaves the application unregistered.
		applications.put(name, new DeployedApplication(name, context, StringUtils.hasText(logLevel) ? ApplicationLogLevel.valueOf(logLevel.toUpperCase()) : null));
	}

	public Application lookupApplication(String name) throws ApplicationNotFoundException {
		Application application = applications.get(name);
		if (application == null) {
			throw new ApplicationNotFoundException(name);
		}
		return application;
	}

	public String[] getDeployedApplicationNames() {
		// Returns a snapshot that later deployments do not change.
		return applications.keySet().toArray(new String[0]);
	}

	/**
	 * 어플리케이션 컨텍스트를 닫고 DataSource 를 정리한다.
	 */
	public void close() {
		for (DeployedApplication application : applications.values()) {
			application.context.close();
		}
		// Clearing the registry lets the same names be deployed again.
		applications.clear();
		// Disposed only after every context has closed, so beans shutting down can still reach the
		// pool; afterwards the instance cannot serve data access.
		dataSource.dispose();
	}

	/**
	 * 디렉토리 또는 .par 안의 Spring Bean XML (루트 요소가 beans 인 .xml)
	 */
	private List<Resource> findBeanDefinitions(File appLocation) throws Exception {
		List<Resource> resources = new ArrayList<Resource>();
		// Directories are walked recursively, and archive entries are checked wherever they sit in
		// the archive.
		if (appLocation.isDirectory()) {
			collectBeanDefinitions(appLocation, resources);
		} else {
			JarFile jar = new JarFile(appLocation);
			try {
				for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
					JarEntry entry = entries.nextElement();
					if (entry.getName().endsWith(".xml")) {
						// Builds a jar: URL to the entry so the reader can open it after this
						// JarFile is closed.
						addIfBeanDefinition(new UrlResource("jar:" + appLocation.toURI() + "!/" + entry.getName()), resources);
					}
				}
			} finally {
				jar.close();
			}
		}
		return resources;
	}

	private void collectBeanDefinitions(File dir, List<Resource> resources) throws Exception {
		File[] files = dir.listFiles();
		// An unreadable directory is skipped silently.
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				collectBeanDefinitions(file, resources);
			} else if (file.getName().endsWith(".xml")) {
				addIfBeanDefinition(new UrlResource(file.toURI()), resources);
			}
		}
	}

	private void addIfBeanDefinition(Resource resource, List<Resource> resources) throws Exception {
		InputStream in = resource.getInputStream();
		try {
			XMLStreamReader xml = XMLInputFactory.newInstance().createXMLStreamReader(in);
			// Only the local name of the first element is checked, so any namespace counts.
			// nextTag skips whitespace, comments and processing instructions; a file whose first
			// event is something else, such as a DOCTYPE or text, makes it throw.
			if (xml.nextTag() == XMLStreamReader.START_ELEMENT && "beans".equals(xml.getLocalName())) {
				resources.add(resource);
			}
		} catch (XMLStreamException e) {
			logger.debug("[{}] is not a bean definition : {}", resource, e.getMessage());
		} finally {
			in.close();
		}
	}

	/**
	 * 배포된 어플리케이션
	 */
	private class DeployedApplication implements Application {

		private final String name;
		private final SpringLightweightApplicationContext context;
		private final ApplicationLogLevel logLevel;

		DeployedApplication(String name, SpringLightweightApplicationContext context, ApplicationLogLevel logLevel) {
			this.name = name;
			this.context = context;
			this.logLevel = logLevel;
		}

		@Override
		public String getApplicationName() {
			return name;
		}

		@Override
		public ApplicationLogLevel getLogLevel() {
			// Null when the configuration sets no log-level.
			return logLevel;
		}

		@Override
		public LightweightApplicationContext getLightweightApplicationContext() {
			return context;
		}

		@Override
		public DataSource getContainerDataSource() {
			// Every application returns the instance's one shared pool.
			return dataSource;
		}

		@Override
		public String toString() {
			return "Application [" + name + "]";
		}
	}
}
