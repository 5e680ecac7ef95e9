/*
 * Holds one batch group's settings as loaded for group checks: its ID and name, a use flag, and
 * node-level and system-level maximum execution counts. Each count is paired with a flag telling
 * whether that limit is in effect. It is a plain mutable bean that the group check processor fills
 * and reads per group code, and its toString prints every field for logging.
 */
package bxm.batch.core.context.control;

/**
 * batch group check를 위한 배치 그룹 정보 객체 
 * 
 */
public class BatchJobGroupInfo {

	private String jobGrpId;
	private String jobGrpNm;
	private boolean useYn;
	/**
	 * Node and system limits are stored as independent flag and count pairs; nothing here ties a
	 * count to its flag or requires a count to be positive.
	 */
	private boolean nodeMaxExecValidYn;
	private int nodeMaxExecCnt;
	private boolean sysMaxExecValidYn;
	private int sysMaxExecCnt;
	
	public String getJobGrpId() {
		return jobGrpId;
	}
	public void setJobGrpId(String jobGrpId) {
		this.jobGrpId = jobGrpId;
	}
	public String getJobGrpNm() {
		return jobGrpNm;
	}
	public void setJobGrpNm(String jobGrpNm) {
		this.jobGrpNm = jobGrpNm;
	}
	public boolean isUseYn() {
		return useYn;
	}
	public void setUseYn(boolean useYn) {
		this.useYn = useYn;
	}
	public boolean isNodeMaxExecValidYn() {
		return nodeMaxExecValidYn;
	}
	public void setNodeMaxExecValidYn(boolean nodeMaxExecValidYn) {
		this.nodeMaxExecValidYn = nodeMaxExecValidYn;
	}
	public int getNodeMaxExecCnt() {
		return nodeMaxExecCnt;
	}
	public void setNodeMaxExecCnt(int nodeMaxExecCnt) {
		this.nodeMaxExecCnt = nodeMaxExecCnt;
	}
	public boolean isSysMaxExecValidYn() {
		return sysMaxExecValidYn;
	}
	public void setSysMaxExecValidYn(boolean sysMaxExecValidYn) {
		this.sysMaxExecValidYn = sysMaxExecValidYn;
	}
	public int getSysMaxExecCnt() {
		return sysMaxExecCnt;
	}
	public void setSysMaxExecCnt(int sysMaxExecCnt) {
		this.sysMaxExecCnt = sysMaxExecCnt;
	}
	
	/**
	 * Builds a one-line summary of all seven fields in declaration order; a null ID or name prints
	 * as "null".
	 */
	@Override
	public String toString() {
		
		StringBuilder builder = new StringBuilder();
		builder.append("BatchJobGroupInfo [");
		builder.append("jobGrpId=").append(this.jobGrpId);
		builder.append(", jobGrpNm=").append(this.jobGrpNm);
		builder.append(", useYn=").append(this.useYn);
		builder.append(", nodeMaxExecValidYn=").append(this.nodeMaxExecValidYn);
		builder.append(", nodeMaxExecCnt=").append(this.nodeMaxExecCnt);
		builder.append(", sysMaxExecValidYn=").append(this.sysMaxExecValidYn);
		builder.append(", sysMaxExecCnt=").append(this.sysMaxExecCnt);
		builder.append("]");
		
		return builder.toString();
	}
}
