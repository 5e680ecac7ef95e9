/*
 * Holds one on-demand batch request: job name, parameters and options are fixed by the
 * constructor, while domain, sync, schedule id and the result status are set afterwards through
 * setters. Every getter returns the stored reference as it is, so a caller that changes the
 * returned array or set changes this command.
 */
package bxm.container;

import java.io.Serializable;
import java.util.Set;

/**
 * On-Demand 배치 요청. 직렬화되어 endpoint 로 보내지고, 처리 상태를 담아 돌아온다.
 */
public class OnDemandJobCommand implements Serializable {

	/**
	 * Keep this value unchanged, or instances serialized by one side fail to deserialize on the
	 * other.
	 */
	private static final long serialVersionUID = 1L;

	private final String jobName;
	private final String[] parameters;
	private final Set<OnDemandCommandOption> options;
	private String domain;
	private boolean sync;
	private String scheduleId;
	private OnDemandStatus resultStatus;

	/**
	 * The arguments are stored without copying or null checks.
	 */
	public OnDemandJobCommand(String jobName, String[] parameters, Set<OnDemandCommandOption> options) {
		this.jobName = jobName;
		this.parameters = parameters;
		this.options = options;
	}

	public String getJobName() {
		return jobName;
	}

	public String[] getParameters() {
		return parameters;
	}

	public Set<OnDemandCommandOption> getOptions() {
		return options;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public boolean isSync() {
		return sync;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}

	public String getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(String scheduleId) {
		this.scheduleId = scheduleId;
	}

	public OnDemandStatus getResultStatus() {
		return resultStatus;
	}

	public void setResultStatus(OnDemandStatus resultStatus) {
		this.resultStatus = resultStatus;
	}
}
