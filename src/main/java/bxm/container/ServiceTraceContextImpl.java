/*
 * Per-run trace record implementing Context. Identity and timing values are fixed at construction;
 * the logging level, request header, message source and exclusive log appender are set afterwards.
 * LApplicationContext casts the current Context to this type to reach the header.
 * ExclusiveLoggingRouter reads the appender to route log events.
 */
package bxm.container;

import org.apache.log4j.Appender;
import org.springframework.context.MessageSource;

import bxm.common.Context;
import bxm.common.ServiceStatus;
import bxm.common.logging.ApplicationLogLevel;
import bxm.request.ContextHeader;

/**
 * 실행 중인 서비스 또는 배치 작업 하나의 추적 컨텍스트
 */
public class ServiceTraceContextImpl implements Context {

	private final String guid;
	private final String applicationName;
	private final String serviceName;
	private final String operationName;
	/**
	 * Not final, because setLoggingLevel can change it after construction.
	 */
	private ApplicationLogLevel loggingLevel;
	private final String channel;
	private final String remoteHost;
	private final ServiceStatus status;
	private final long startTime;
	private final long parentSequence;
	private final long sequence;
	private final String nodeName;
	private final String containerName;
	private final String contextName;
	private final String systemMode;
	/**
	 * Null until setContextHeader runs; until then LApplicationContext returns null for both the
	 * header and the data container.
	 */
	private ContextHeader contextHeader;
	private MessageSource messageSource;
	/**
	 * Null until set, and while it is null ExclusiveLoggingRouter routes nothing for this context.
	 */
	private Appender exclusiveLoggingAppender;

	/**
	 * Arguments are positional and several adjacent ones are Strings or longs, so swapping two
	 * still compiles but records wrong values.
	 */
	public ServiceTraceContextImpl(String guid, String applicationName, String serviceName, String operationName, ApplicationLogLevel loggingLevel,
			String channel, String remoteHost, ServiceStatus status, long startTime, long parentSequence, long sequence, String nodeName,
			String containerName, String contextName, String systemMode) {
		this.guid = guid;
		this.applicationName = applicationName;
		this.serviceName = serviceName;
		this.operationName = operationName;
		this.loggingLevel = loggingLevel;
		this.channel = channel;
		this.remoteHost = remoteHost;
		this.status = status;
		this.startTime = startTime;
		this.parentSequence = parentSequence;
		this.sequence = sequence;
		this.nodeName = nodeName;
		this.containerName = containerName;
		this.contextName = contextName;
		this.systemMode = systemMode;
	}

	@Override
	public String getGUID() {
		return guid;
	}

	public ApplicationLogLevel getLoggingLevel() {
		return loggingLevel;
	}

	public void setLoggingLevel(ApplicationLogLevel loggingLevel) {
		this.loggingLevel = loggingLevel;
	}

	public ContextHeader getContextHeader() {
		return contextHeader;
	}

	public void setContextHeader(ContextHeader contextHeader) {
		this.contextHeader = contextHeader;
	}

	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	@Override
	public Appender getExclusiveLoggingAppender() {
		return exclusiveLoggingAppender;
	}

	public void setExclusiveLoggingAppender(Appender exclusiveLoggingAppender) {
		this.exclusiveLoggingAppender = exclusiveLoggingAppender;
	}

	@Override
	public String toString() {
		// Shows only whether a message source is set; the header and appender are left out.
		return "ServiceTraceContext [guid=" + guid + ", application=" + applicationName + ", service=" + serviceName + ", operation=" + operationName
				+ ", channel=" + channel + ", remoteHost=" + remoteHost + ", status=" + status + ", startTime=" + startTime + ", parentSequence="
				+ parentSequence + ", sequence=" + sequence + ", node=" + nodeName + ", container=" + containerName + ", context=" + contextName
				+ ", systemMode=" + systemMode + ", logLevel=" + loggingLevel + ", messageSource=" + (messageSource != null) + "]";
	}
}
