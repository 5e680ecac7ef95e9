/*
 * Mutable holder for the eleven settings of one daemon job, with a getter and setter for each and
 * a toString for logging. Nothing is validated, so any value, including null, can be stored.
 */
package bxm.batch.core.daemon.dao;

import bxm.common.logging.ApplicationLogLevel;

public class BxmJobDaemonInfo {

	private String jobId;

	private String jobName;

	private String bxmAppId;

	/**
	 * Like the other boolean fields, this is false until set.
	 */
	private boolean useYn;

	/**
	 * Null until set, and toString then prints "null".
	 */
	private ApplicationLogLevel logLevel;

	private String commitCfgList;

	private String execArgs;

	/**
	 * An int that defaults to 0 when never set.
	 */
	private int execIntervalSec;

	private String cronExecCfgVal;

	private boolean parllExecYn;

	private boolean errStopYn;

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public String getBxmAppId() {
		return bxmAppId;
	}

	public void setBxmAppId(String bxmAppId) {
		this.bxmAppId = bxmAppId;
	}

	public boolean isUseYn() {
		return useYn;
	}

	public void setUseYn(boolean useYn) {
		this.useYn = useYn;
	}

	public ApplicationLogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(ApplicationLogLevel logLevel) {
		this.logLevel = logLevel;
	}

	public String getCommitCfgList() {
		return commitCfgList;
	}

	public void setCommitCfgList(String commitCfgList) {
		this.commitCfgList = commitCfgList;
	}

	public String getExecArgs() {
		return execArgs;
	}

	public void setExecArgs(String execArgs) {
		this.execArgs = execArgs;
	}

	public int getExecIntervalSec() {
		return execIntervalSec;
	}

	public void setExecIntervalSec(int execIntervalSec) {
		this.execIntervalSec = execIntervalSec;
	}

	public String getCronExecCfgVal() {
		return cronExecCfgVal;
	}

	public void setCronExecCfgVal(String cronExecCfgVal) {
		this.cronExecCfgVal = cronExecCfgVal;
	}

	public boolean isParllExecYn() {
		return parllExecYn;
	}

	public void setParllExecYn(boolean parllExecYn) {
		this.parllExecYn = parllExecYn;
	}

	public boolean isErrStopYn() {
		return errStopYn;
	}

	public void setErrStopYn(boolean errStopYn) {
		this.errStopYn = errStopYn;
	}

	/**
	 * Lists all fields in declaration order under the label BxmJobDaemonInfoDto and prints null
	 * for unset references.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("BxmJobDaemonInfoDto [jobId=");
		builder.append(jobId);
		builder.append(", jobName=");
		builder.append(jobName);
		builder.append(", bxmAppId=");
		builder.append(bxmAppId);
		builder.append(", useYn=");
		builder.append(useYn);
		builder.append(", logLevel=");
		builder.append(logLevel);
		builder.append(", commitCfgList=");
		builder.append(commitCfgList);
		builder.append(", execArgs=");
		builder.append(execArgs);
		builder.append(", execIntervalSec=");
		builder.append(execIntervalSec);
		builder.append(", cronExecCfgVal=");
		builder.append(cronExecCfgVal);
		builder.append(", parllExecYn=");
		builder.append(parllExecYn);
		builder.append(", errStopYn=");
		builder.append(errStopYn);
		builder.append("]");
		return builder.toString();
	}
	
}
