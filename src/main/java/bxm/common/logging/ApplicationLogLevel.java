package bxm.common.logging;

/**
 * 어플리케이션 로그 레벨 (log4j 레벨 이름)
 */
public enum ApplicationLogLevel {
	TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF;

	/**
	 * log4j Level.toLevel 에 넘길 레벨 이름
	 */
	public String level() {
		return name();
	}
}
