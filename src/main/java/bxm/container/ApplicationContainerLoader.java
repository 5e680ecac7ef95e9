/*
 * Static registry of containers keyed by name, with a volatile pointer to the most recently
 * registered one and a list of hooks run by one JVM shutdown thread.
 * createStandAloneApplicationContainer unmarshals the configuration into BxmInstance and wraps it
 * in a stand-alone FrameworkInstance and container. It then deploys applications from the given
 * home, if one is given. releaseApplicationContainer removes a container by name, clears the
 * current pointer if that container held it, stops management and closes the instance.
 */
package bxm.container;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.JAXBContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import bxm.common.instance.config.BxmInstance;
import bxm.common.util.StringUtils;
import bxm.instance.FrameworkInstance;

/**
 * 컨테이너 생성, 현재 컨테이너 관리, 종료 전 처리(hook)
 */
public class ApplicationContainerLoader {

	private static final Logger logger = LoggerFactory.getLogger(ApplicationContainerLoader.class);

	/** 배치 용도로 띄우는 컨테이너임을 알리는 시스템 속성 */
	public static final String CONTAINER_FOR_BATCH = "bxm.container.batch";

	/** 온라인(서블릿) 컨테이너 안의 On-Demand 배치임을 알리는 시스템 속성 */
	public static final String CONTAINER_FOR_BATCH_ONLINE = "bxm.container.batch.online";

	/** 실행할 배치 Job 식별자 시스템 속성 */
	public static final String BATCH_JOB_IDENTIFIER = "bxm.batch.job.identifier";

	private static final Map<String, ApplicationContainer> containers = new ConcurrentHashMap<String, ApplicationContainer>();

	/**
	 * Copy-on-write, so hooks can be added or removed while the shutdown thread iterates.
	 */
	private static final List<Runnable> beforeShutdownHooks = new CopyOnWriteArrayList<Runnable>();

	private static volatile ApplicationContainer currentContainer;

	static {
		// Registered once when the class loads; hooks run in insertion order, and a failing hook
		// is logged without stopping the rest.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				for (Runnable hook : beforeShutdownHooks) {
					try {
						hook.run();
					} catch (Throwable th) {
						logger.error("before shutdown hook failed.", th);
					}
				}
			}
		}, "bxm-before-shutdown"));
	}

	/**
	 * 현재 컨테이너 (없으면 null)
	 */
	public static ApplicationContainer getCurrentApplicationContainer() {
		return currentContainer;
	}

	/**
	 * Each registration replaces the current container, and a container with an existing name
	 * replaces the earlier entry in the map.
	 */
	static void register(ApplicationContainer container) {
		containers.put(container.getName(), container);
		currentContainer = container;
	}

	/**
	 * 설정 파일로 독립 실행(stand-alone) 컨테이너를 만든다.
	 * @param applicationHome 바로 배포할 어플리케이션 홈 (없으면 null)
	 */
	public static ApplicationContainer createStandAloneApplicationContainer(URL configLocation, String applicationHome, String batchJobIdentifier)
			throws Exception {
		if (configLocation == null) {
			throw new IllegalArgumentException("batch configuration is not found.");
		}
		logger.info("create stand-alone container with [{}] for job [{}].", configLocation, batchJobIdentifier);
		FrameworkInstance instance = new FrameworkInstance(createConfigurationBindingObject(configLocation));
		instance.setStandalone(true);
		FrameworkInstanceApplicationContainer container = new FrameworkInstanceApplicationContainer(instance);
		// A null or blank home skips deployment and leaves a container with no applications.
		if (StringUtils.hasText(applicationHome)) {
			instance.deployApplicationCandicates(new File(applicationHome));
		}
		return container;
	}

	/**
	 * 인스턴스 설정 XML 을 객체로 읽는다.
	 */
	public static BxmInstance createConfigurationBindingObject(URL configLocation) throws Exception {
		// Builds a new JAXBContext on every call.
		return (BxmInstance) JAXBContext.newInstance(BxmInstance.class).createUnmarshaller().unmarshal(configLocation);
	}

	public static void registerBeforeShutdownHook(Runnable hook) {
		beforeShutdownHooks.add(hook);
	}

	public static void unregisterBeforeShutdownHook(Runnable hook) {
		beforeShutdownHooks.remove(hook);
	}

	/**
	 * 컨테이너의 관리 기능을 멈추고 배포된 어플리케이션과 DataSource 를 정리한다.
	 */
	public void releaseApplicationContainer(String containerName) {
		ApplicationContainer container = containers.remove(containerName);
		if (container == null) {
			return;
		}
		// Identity check, so only the exact released instance clears the current pointer.
		if (currentContainer == container) {
			currentContainer = null;
		}
		// Management stops before the instance closes its contexts and pool; the cast below
		// requires every registered container to be a FrameworkInstanceApplicationContainer.
		container.stopManagement();
		((FrameworkInstanceApplicationContainer) container).getInstanceManager().close();
	}
}
