package bxm.container;

import java.util.Map;

import javax.sql.DataSource;

import bxm.app.Application;
import bxm.common.ContextTrace;
import bxm.container.support.ApplicationContainerUtils;
import bxm.request.ContextHeader;

/**
 * 어플리케이션 코드가 현재 요청(컨텍스트)과 컨테이너에 접근하는 정적 API
 */
public class LApplicationContext {

	protected LApplicationContext() {
	}

	/**
	 * 현재 컨텍스트의 요청 헤더 (컨텍스트가 없으면 null)
	 */
	public static ContextHeader getCurrentApplicationHeader() {
		ServiceTraceContextImpl context = (ServiceTraceContextImpl) ContextTrace.getCurrentContext();
		return context == null ? null : context.getContextHeader();
	}

	/**
	 * 현재 요청 헤더의 데이터 컨테이너 (컨텍스트가 없으면 null)
	 */
	public static Map<Object, Object> getDataContainer() {
		ContextHeader header = getCurrentApplicationHeader();
		return header == null ? null : header.getDataContainer();
	}

	public static DataSource getContainerDataSource() {
		return ApplicationContainerUtils.getApplicationContainer().getDataSoruce();
	}

	/**
	 * 온라인 컨테이너 안에서 실행 중인지 (On-Demand 배치)
	 */
	public static boolean isBatchContextInContainer() {
		return Boolean.parseBoolean(System.getProperty(ApplicationContainerLoader.CONTAINER_FOR_BATCH_ONLINE));
	}

	public static String getDomainId() {
		return ApplicationContainerUtils.getApplicationContainer().getDomainId();
	}

	/**
	 * 현재 어플리케이션의 Bean
	 */
	public static Object getBean(String name) {
		Application application = ApplicationContextTrace.getCurrentApplication();
		return application.getLightweightApplicationContext().getBean(name);
	}
}
