/*
 * Defines step execution options, each holding a two-letter code that getValue maps back to its
 * constant.
 */
package bxm.batch.core.constant;

public enum StepExecOption {
	ONLY_STEP("OS"), STEP_TO_END("SE"), STEP_TO_STEP("SS"), MULTI_STEP("MS");
	
	private String execOption;

	private StepExecOption(String execOption) {
		this.execOption = execOption;
	}

	public String getStepExecOption() {
		return execOption;
	}
	
	
	
	public boolean isEquals(StepExecOption stepExecOption){
		if(this == stepExecOption){
			return true;
		}
		return false;
	}
	
	/**
	 * This is an instance method, so any constant can look up another by its code; for example
	 * "SE" gives STEP_TO_END, and an unknown or null code returns null.
	 */
	public StepExecOption getValue(String stepExecOption){
		if(ONLY_STEP.execOption.equals(stepExecOption)){
			return ONLY_STEP;
		}else if(STEP_TO_END.execOption.equals(stepExecOption)){
			return STEP_TO_END;
		}else if(STEP_TO_STEP.execOption.equals(stepExecOption)){
			return STEP_TO_STEP;
		}else if(MULTI_STEP.execOption.equals(stepExecOption)){
			return MULTI_STEP;
		}
		return null;
	}
	
}
