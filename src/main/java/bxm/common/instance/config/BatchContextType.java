/*
 * JAXB binding of the batch-context element. It has two attributes, single child elements that
 * carry processor, control-parameter and batch-group class names, and repeated job-listener and
 * step-listener entries that each hold a classname attribute. Fields are filled only by
 * unmarshalling and read through getters; nothing here checks or loads the named classes.
 */
package bxm.common.instance.config;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 설정 파일의 batch-context: 배치 실행에 끼워 넣을 처리기 클래스 이름들과 기본 값. 이름이 비면 기본(Simple*) 처리기를 쓴다.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "batch-context")
public class BatchContextType {

	/**
	 * False when the batch-extend attribute is absent.
	 */
	@XmlAttribute(name = "batch-extend")
	private boolean batchExtend;

	/**
	 * Stays 100 when the commit-interval attribute is absent, because JAXB leaves field
	 * initializers in place for missing attributes.
	 */
	@XmlAttribute(name = "commit-interval")
	private int commitInterval = 100;

	/**
	 * Each of these names stays null when its element is absent.
	 */
	@XmlElement(name = "batch-pre-processor")
	private String batchPreProcessorName;

	@XmlElement(name = "batch-context-pre-processor")
	private String batchContextPreProcessorName;

	@XmlElement(name = "batch-post-processor")
	private String batchPostProcessorName;

	@XmlElement(name = "batch-context-post-processor")
	private String batchContextPostProcessprName;

	@XmlElement(name = "batch-control-param")
	private String batchControlParamName;

	@XmlElement(name = "daemon-control-param")
	private String daemonControlParamName;

	@XmlElement(name = "batch-group")
	private String batchGroupName;

	/**
	 * Null rather than empty when no job-listener element appears, since the field has no
	 * initializer, so callers iterating it must check for null; stepListeners behaves the same.
	 */
	@XmlElement(name = "job-listener")
	private List<JobListener> jobListeners;

	@XmlElement(name = "step-listener")
	private List<StepListener> stepListeners;

	public boolean isBatchExtend() {
		return batchExtend;
	}

	public int getCommitInterval() {
		return commitInterval;
	}

	public String getBatchPreProcessorName() {
		return batchPreProcessorName;
	}

	public String getBatchContextPreProcessorName() {
		return batchContextPreProcessorName;
	}

	public String getBatchPostProcessorName() {
		return batchPostProcessorName;
	}

	public String getBatchContextPostProcessprName() {
		return batchContextPostProcessprName;
	}

	public String getBatchControlParamName() {
		return batchControlParamName;
	}

	public String getDaemonControlParamName() {
		return daemonControlParamName;
	}

	public String getBatchGroupName() {
		return batchGroupName;
	}

	public List<JobListener> getJobListeners() {
		return jobListeners;
	}

	public List<StepListener> getStepListeners() {
		return stepListeners;
	}

	/**
	 * One listener entry; classname is null if the attribute is missing.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class JobListener {

		@XmlAttribute
		private String classname;

		public String getClassname() {
			return classname;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class StepListener {

		@XmlAttribute
		private String classname;

		public String getClassname() {
			return classname;
		}
	}
}
