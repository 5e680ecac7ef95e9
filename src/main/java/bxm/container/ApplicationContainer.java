package bxm.container;

import java.util.Map;

import javax.sql.DataSource;

import org.springframework.context.MessageSource;

import bxm.app.Application;
import bxm.common.instance.config.BatchContextType;
import bxm.instance.ApplicationNotFoundException;

/**
 * BXM 인스턴스 하나의 실행 컨테이너: DataSource, 배포된 어플리케이션, 설정, JMX 관리, 식별 이름을 가진다.
 */
public interface ApplicationContainer {

	String getName();

	String getNodeName();

	String getContainerName();

	String getContextName();

	String getSystemMode();

	String getDomainId();

	DataSource getDataSoruce();

	MessageSource getMessageSource();

	BatchContextType getBatchContext();

	/**
	 * 요청 헤더(ContextHeader) 구현 클래스 이름
	 */
	String getRequestHeaderClassName();

	/**
	 * Job 별 로그 파일을 둘 디렉토리 (없으면 null)
	 */
	String getExclusiveLoggingHome();

	int getInitWorkerPoolSize();

	int getMaxWorkerPoolSize();

	long getWorkerWaitTimeout();

	String[] getDeployedApplicationNames();

	Application lookupApplication(String name) throws ApplicationNotFoundException;

	/**
	 * JMX 관리 시작: runner 에 명령을 넘기는 MBean 을 등록하고 인스턴스를 BXM_RUNTIME_INSTANCE 에 기록한다.
	 */
	void startManagement(Map<String, String> infos, JobRunner runner) throws Exception;

	void stopManagement();
}
