package bxm.common;

/**
 * 서비스 처리 상태
 */
public enum ServiceStatus {
	/**
	 * Reordering these constants changes their ordinal() and compareTo() results.
	 */
	STARTED, COMPLETED, FAILED
}
