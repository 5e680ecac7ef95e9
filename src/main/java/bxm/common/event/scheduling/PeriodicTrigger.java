package bxm.common.event.scheduling;

/**
 * 주기(ms) 트리거. 이전 실행이 끝난 뒤 period 만큼 지나 다시 실행한다 (fixed delay).
 */
public class PeriodicTrigger extends org.springframework.scheduling.support.PeriodicTrigger implements Trigger {

	public PeriodicTrigger(long period) {
		super(period);
	}
}
