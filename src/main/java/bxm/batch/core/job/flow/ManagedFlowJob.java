/*
 * A FlowJob subclass that carries extra management data: a creation time, set when the object is
 * built but replaceable, and an untyped reference to its definition source.
 */
package bxm.batch.core.job.flow;

import java.util.Date;

import org.springframework.batch.core.job.flow.FlowJob;

/**
 * 잡 정보를 관리할 수 있도록 별도의 Job 객체 생성.
 */
public class ManagedFlowJob extends FlowJob {

	/**
	 * Volatile so that a time replaced through setCreateTime is seen by threads calling
	 * getCreateTime.
	 */
	private volatile Date createTime = new Date();
    private Object jobDefinitionSource;
	
	public ManagedFlowJob() {
		super();
	}
	
	public ManagedFlowJob(String name) {
		super(name);
	}

	public Object getJobDefinitionSource() {
		return jobDefinitionSource;
	}

	public void setJobDefinitionSource(Object jobDefinitionSource) {
		this.jobDefinitionSource = jobDefinitionSource;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
	
	
}
