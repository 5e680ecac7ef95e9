package bxm.container;

import org.springframework.batch.core.ExitStatus;

import bxm.batch.core.context.control.DaemonControlParameters;
import bxm.instance.InvalidCommandException;

/**
 * 배치 작업 실행기. JMX 관리 명령을 받는다.
 */
public interface JobRunner {

	/**
	 * 관리 명령 처리
	 * @param command 명령 (stop, suspend, resume, ...)
	 * @param args 명령 인자 (보통 Job 식별자)
	 */
	void runBatchCommand(String command, String... args) throws InvalidCommandException;

	/**
	 * 데몬 Job 실행 (데몬 Job 실행기만 지원)
	 */
	default ExitStatus start(String jobIdentifier, String[] parameters, DaemonControlParameters daemonControlParameters) throws InvalidCommandException {
		throw new UnsupportedOperationException(getClass().getName() + " does not start daemon jobs.");
	}
}
