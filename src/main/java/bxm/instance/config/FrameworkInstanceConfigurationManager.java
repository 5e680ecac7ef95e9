package bxm.instance.config;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import bxm.common.instance.config.BxmInstance;
import bxm.container.ExclusiveLoggingRouter;
import bxm.instance.FrameworkInstance;

/**
 * 서블릿 컨테이너 안에서 쓸 framework instance 를 설정으로 만든다.
 */
public abstract class FrameworkInstanceConfigurationManager {

	private static final Logger logger = LoggerFactory.getLogger(FrameworkInstanceConfigurationManager.class);

	/**
	 * @param deployHome 이 서블릿 컨테이너의 배포 홈 (어플리케이션은 제자리에서 배포되므로 기록만 한다)
	 * @param exclusiveLogging 쓰레드의 Context 가 가진 전용 Appender(On-Demand Job 별 로그 파일)로 로그를 보낼지
	 */
	public static FrameworkInstance configure(ServletContext servletContext, BxmInstance conf, String deployHome, boolean exclusiveLogging) {
		if (exclusiveLogging) {
			ExclusiveLoggingRouter.install();
		}
		FrameworkInstance instance = new FrameworkInstance(conf);
		logger.info("framework instance [{}] configured for [{}] (deploy home [{}]).",
				new Object[] { instance.getInstanceId(), servletContext.getServletContextName(), deployHome });
		return instance;
	}
}
