/*
 * Maps job control types to one-letter codes and decides which types or batch types a control
 * value admits. ALL admits everything. getValue turns a code back into a constant and returns null
 * for an unknown or null code.
 */
package bxm.batch.core.constant;

public enum BatchJobControlType {
	GENERAL("G"), ONDEMAND("R"), DAEMON("D"), ALL("A");
	
	private String typeName;

	private BatchJobControlType(String typeName) {
		this.typeName = typeName;
	}

	public String getTypeName() {
		return typeName;
	}
	
	
	public boolean isEquals(BatchJobControlType batchJobControlType){
		// True when the argument is this same type or is ALL. For example, GENERAL.isEquals(ALL)
		// is true, but GENERAL.isEquals(DAEMON) is false.
		if(this == batchJobControlType | ALL == batchJobControlType ){
			return true;
		}
		return false;
	}
	
	public boolean isEquals(BatchType batchType){
		if(this == GENERAL && BatchType.GENERAL == batchType ){
			return true;
		}
		
		if(this == ONDEMAND && BatchType.ONDEMAND == batchType ){
			return true;
		}
		
		if(this == DAEMON && BatchType.DAEMON == batchType ){
			return true;
		}
				
		// An ALL receiver matches any batch type, including null.
		if(this == ALL ){//모두 실행가능 처리 
			return true;
		}
		
		return false;
	}
	
	public BatchJobControlType getValue(String typeName){
		if(ALL.typeName.equals(typeName)){
			return ALL;
		}else if(GENERAL.typeName.equals(typeName)){
			return GENERAL;
		}else if(ONDEMAND.typeName.equals(typeName)){
			return ONDEMAND;
		}else if(DAEMON.typeName.equals(typeName)){
			return DAEMON;
		}
		return null;
	}
	
}
