package bxm.service.endpoint;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import bxm.common.util.StringUtils;

/**
 * 서블릿 컨테이너에서 framework instance 를 시작하는 listener 의 바탕. 서버 이름과 관리(JMX) 객체명에 붙일 정보를 준다.
 */
public abstract class EndpointContextListener {

	/** 서버(서블릿 컨테이너) 이름을 주는 시스템 프로퍼티 */
	public static final String SERVER_NAME_PROPERTY = "bxm.server.name";

	/**
	 * 서버 이름 (-Dbxm.server.name, 없으면 null)
	 */
	protected String getServerName() {
		return System.getProperty(SERVER_NAME_PROPERTY);
	}

	/**
	 * JMX 객체명의 key property: instance (컨테이너 이름), server (서버 이름), context (웹 어플리케이션 이름). 값이 없는 것은 뺀다.
	 */
	protected Map<String, String> getContextInfos(ServletContext servletContext, String containerName, String serverName) {
		Map<String, String> infos = new LinkedHashMap<String, String>();
		infos.put("instance", containerName);
		if (StringUtils.hasText(serverName)) {
			infos.put("server", serverName);
		}
		if (StringUtils.hasText(servletContext.getServletContextName())) {
			infos.put("context", servletContext.getServletContextName());
		}
		return infos;
	}
}
