/*
 * JMX management interface whose one operation passes a command name and its arguments to a batch
 * job runner.
 */
package bxm.container.support;

import bxm.instance.InvalidCommandException;

/**
 * JobRunner 관리 명령 MBean
 */
public interface JobRunnerCommandMBean {

	void runBatchCommand(String command, String[] args) throws InvalidCommandException;
}
