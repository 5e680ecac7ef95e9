/*
 * Hands out increasing numbers starting at 1, one per synchronized call.
 */
package bxm.batch.core.context.util;

public class SequenceNumberGenerator {
	
	private Long currentValue = 0L;

	public synchronized long getNumber(){
		return ++currentValue;
	}
}
