package bxm.instance;

/**
 * 관리 명령의 처리 결과
 */
public enum CommandResponse {
	SUCCESS, INVALIDCOMMAND, FAILED
}
