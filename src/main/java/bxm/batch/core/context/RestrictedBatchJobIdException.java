/*
 * A checked exception for a rejected job id, with a message of the form "[msg]. Job Id : [jobId]".
 */
package bxm.batch.core.context;

import bxm.instance.NestedCheckedException;

public class RestrictedBatchJobIdException extends NestedCheckedException {

	private static final long serialVersionUID = -263656156764188742L;
	
	/**
	 * Used by the constructors that are not given a message.
	 */
	private static final String DEFAULT_MSG = "batch parameter check is failed!";

	public RestrictedBatchJobIdException(String jobId){
		this(jobId, DEFAULT_MSG);
	}
	 
	public RestrictedBatchJobIdException(String jobId, String msg){
		this(jobId, msg, null);
	}
	
	public RestrictedBatchJobIdException(String jobId, Throwable th){
		this(jobId, DEFAULT_MSG, th);
	}
	
	/**
	 * All constructors end here. For example, jobId "J1" with no message gives "[batch parameter
	 * check is failed!]. Job Id : [J1]".
	 */
	public RestrictedBatchJobIdException(String jobId, String msg, Throwable th){
		super(String.format("[%s]. Job Id : [%s]", msg, jobId), th);
	}
	
}
