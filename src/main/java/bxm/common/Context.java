package bxm.common;

import org.apache.log4j.Appender;

/**
 * 실행 중인 서비스 또는 배치 작업 하나의 추적 정보
 */
public interface Context {

	String getGUID();

	/**
	 * 이 컨텍스트 전용 로그 Appender (없으면 null)
	 */
	Appender getExclusiveLoggingAppender();
}
