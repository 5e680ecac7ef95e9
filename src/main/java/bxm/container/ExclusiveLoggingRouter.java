package bxm.container;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import bxm.common.Context;
import bxm.common.ContextTrace;

/**
 * root logger 에 붙어, 각 로그 이벤트를 현재 쓰레드 Context 의 전용 Appender(On-Demand Job 별 로그 파일)에 넘긴다.
 */
public class ExclusiveLoggingRouter extends AppenderSkeleton {

	public static final String NAME = "bxm-exclusive-logging";

	/**
	 * root logger 에 한 번만 붙인다.
	 */
	public static synchronized void install() {
		Logger root = Logger.getRootLogger();
		if (root.getAppender(NAME) == null) {
			ExclusiveLoggingRouter router = new ExclusiveLoggingRouter();
			router.setName(NAME);
			root.addAppender(router);
		}
	}

	@Override
	protected void append(LoggingEvent event) {
		Context context = ContextTrace.getCurrentContext();
		Appender appender = context != null ? context.getExclusiveLoggingAppender() : null;
		if (appender != null) {
			appender.doAppend(event);
		}
	}

	@Override
	public void close() {
		closed = true;
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}
}
