package bxm.container.support;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import bxm.container.JobRunner;
import bxm.instance.InvalidCommandException;

/**
 * JMX 로 받은 관리 명령을 JobRunner 에 넘긴다. check 는 살아있는지 확인하는 명령이므로 넘기지 않고 답한다.
 */
public class JobRunnerCommand implements JobRunnerCommandMBean {

	private static final Logger logger = LoggerFactory.getLogger(JobRunnerCommand.class);

	public static final String CHECK = "check";

	private final JobRunner runner;

	public JobRunnerCommand(JobRunner runner) {
		this.runner = runner;
	}

	@Override
	public void runBatchCommand(String command, String[] args) throws InvalidCommandException {
		logger.info("batch command [{}] for [{}].", command, runner.getClass().getSimpleName());
		if (CHECK.equals(command)) {
			return;
		}
		runner.runBatchCommand(command, args == null ? new String[0] : args);
	}
}
