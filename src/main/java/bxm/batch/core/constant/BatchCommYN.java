package bxm.batch.core.constant;

/**
 * 스프링 배치 파라미터에 사용하는 YN 값 
 *
 */
public enum BatchCommYN {

	Y, N;
	
	
	public boolean getBoolean(){
		return this == Y;
	}
	
	public String getString(){
		return this.toString();
	}
	
}
