package bxm.common.event.scheduling;

/**
 * Cron 표현식(초 분 시 일 월 요일, 예: "00 00 03 * * ?") 트리거. 잘못된 표현식은 IllegalArgumentException.
 */
public class CronTrigger extends org.springframework.scheduling.support.CronTrigger implements Trigger {

	public CronTrigger(String expression) {
		super(expression);
	}
}
