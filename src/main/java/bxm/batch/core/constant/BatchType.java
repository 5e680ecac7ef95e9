/*
 * Defines three batch kinds and checks whether a kind equals another kind or matches a job control
 * filter value.
 */
package bxm.batch.core.constant;

public enum BatchType {
	GENERAL, ONDEMAND, DAEMON;
	
	public boolean isEquals(BatchType batchType){
		if(this == batchType ){
			return true;
		}
		return false;
	}
	
	public boolean isEquals(BatchJobControlType batchJobControlType){
		if(BatchJobControlType.GENERAL == batchJobControlType && this == GENERAL){
			return true;
		}
		
		if(BatchJobControlType.ONDEMAND == batchJobControlType && this == ONDEMAND){
			return true;
		}
		
		if(BatchJobControlType.DAEMON == batchJobControlType && this == DAEMON){
			return true;
		}
		
		// ALL matches any kind, so a filter of ALL accepts general, on-demand and daemon batches
		// alike.
		if(BatchJobControlType.ALL == batchJobControlType ){
			return true;
		}
		
		return false;
	}
	

}
