package bxm.common.event.scheduling;

/**
 * 다음 실행 시각을 정하는 트리거 (Spring 의 Trigger 와 같다)
 */
public interface Trigger extends org.springframework.scheduling.Trigger {
}
