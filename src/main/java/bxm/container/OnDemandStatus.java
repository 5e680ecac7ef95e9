/*
 * Status value identified only by its code string. The message is descriptive and is ignored by
 * equals, hashCode and compareTo. Five shared constants cover the common outcomes.
 */
package bxm.container;

import java.io.Serializable;

/**
 * On-Demand 배치 요청의 처리 상태. 코드는 ExitStatus 의 코드와 같다.
 */
public class OnDemandStatus implements Serializable, Comparable<OnDemandStatus> {

	private static final long serialVersionUID = 1L;

	public static final OnDemandStatus EXECUTING = new OnDemandStatus("EXECUTING");

	public static final OnDemandStatus COMPLETED = new OnDemandStatus("COMPLETED");

	public static final OnDemandStatus FAILED = new OnDemandStatus("FAILED");

	public static final OnDemandStatus NO_SUCH_JOB = new OnDemandStatus("NO_SUCH_JOB");

	public static final OnDemandStatus NO_AVAILABLE_WORKER = new OnDemandStatus("NO_AVAILABLE_WORKER");

	private final String code;

	private final String message;

	public OnDemandStatus(String code) {
		this(code, "");
	}

	public OnDemandStatus(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getCode() {
		return code;
	}

	@Override
	public int compareTo(OnDemandStatus o) {
		// Plain string order, so COMPLETED sorts before EXECUTING, which sorts before FAILED.
		return code.compareTo(o.code);
	}

	@Override
	public boolean equals(Object obj) {
		// new OnDemandStatus("FAILED", "timeout") equals FAILED because only codes are compared;
		// code must not be null.
		return obj instanceof OnDemandStatus && code.equals(((OnDemandStatus) obj).code);
	}

	@Override
	public int hashCode() {
		return code.hashCode();
	}

	@Override
	public String toString() {
		return "OnDemandStatus [code=" + code + ", message=" + message + "]";
	}
}
